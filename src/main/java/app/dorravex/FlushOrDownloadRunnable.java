package app.dorravex;

import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * One runnable for two jobs: kind 0 runs a location-queue flush step, and kind 1 runs an APK
 * download. The Object-typed fields hold either set of arguments.
 */
public final class FlushOrDownloadRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final Serializable first;
    public final Object second;
    public final Object third;
    public final long generation;

    /**
     * Download form: the download's url, file name and expected SHA-256, and its generation.
     */
    public FlushOrDownloadRunnable(Context context, String downloadUrl, String fileName, String expectedSha, long generation) {
        this.kind = 1;
        this.context = context;
        this.first = downloadUrl;
        this.second = fileName;
        this.third = expectedSha;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DorravexNativePlugin.flushLocationQueueStep((AtomicInteger) this.first, (DorravexNativePlugin) this.second, (PluginInvoker) this.third, this.context, this.generation);
                break;
            // Kind 1 runs the download.
            default:
                Context context = this.context;
                String downloadUrl = (String) this.first;
                String fileName = (String) this.second;
                String expectedSha = (String) this.third;
                long generation = this.generation;
                // The finally block runs even if the download throws, so a failed download can
                // still release its key.
                try {
                    ApkUpdater.downloadWithRetry(context, downloadUrl, fileName, expectedSha, generation);
                } finally {
                    // Only clear the key if no newer download has started meanwhile
                    synchronized (ApkUpdater.INSTANCE) {
                        if (ApkUpdater.downloadGeneration.get() == generation) {
                            ApkUpdater.activeDownloadKey = null;
                        }
                    }
                }
        }
    }

    /**
     * Flush form: the generation counter, the plugin and the invoker, and this flush's generation.
     */
    public FlushOrDownloadRunnable(AtomicInteger flushGeneration, DorravexNativePlugin plugin, PluginInvoker pluginInvoker, Context context, long generation) {
        this.kind = 0;
        this.first = flushGeneration;
        this.second = plugin;
        this.third = pluginInvoker;
        this.context = context;
        this.generation = generation;
    }
}
