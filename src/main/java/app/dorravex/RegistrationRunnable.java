package app.dorravex;

import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * One runnable for two jobs: kind 0 runs a location-queue flush step, and kind 1 runs an APK
 * download. The Object-typed fields hold either set of arguments.
 */
public final class RegistrationRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final Serializable endpoint;
    public final Object identifier;
    public final Object operation;
    public final long taskId;

    /**
     * Download form: endpoint, identifier and operation are Strings, and taskId is the download
     * generation.
     */
    public RegistrationRunnable(Context context, String endpoint, String identifier, String operation, long taskId) {
        this.kind = 1;
        this.context = context;
        this.endpoint = endpoint;
        this.identifier = identifier;
        this.operation = operation;
        this.taskId = taskId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DorravexNativePlugin.flushLocationQueueStep((AtomicInteger) this.endpoint, (DorravexNativePlugin) this.identifier, (PluginInvoker) this.operation, this.context, this.taskId);
                break;
            // Kind 1 runs the download.
            default:
                Context context = this.context;
                String endpoint = (String) this.endpoint;
                String identifier = (String) this.identifier;
                String operation = (String) this.operation;
                long taskId = this.taskId;
                // The finally block runs even if the download throws, so a failed download can
                // still release its key.
                try {
                    ApkUpdater apkUpdater = ApkUpdater.INSTANCE;
                    ApkUpdater.downloadWithRetry(context, endpoint, identifier, operation, taskId);
                } finally {
                    // Only clear the key if no newer download has started meanwhile
                    synchronized (ApkUpdater.INSTANCE) {
                        if (ApkUpdater.downloadGeneration.get() == taskId) {
                            ApkUpdater.activeDownloadKey = null;
                        }
                    }
                }
        }
    }

    /**
     * Flush form: endpoint holds the generation counter, and identifier and operation hold the
     * plugin and the invoker.
     */
    public RegistrationRunnable(AtomicInteger flushGeneration, DorravexNativePlugin plugin, PluginInvoker pluginInvoker, Context context, long taskId) {
        this.kind = 0;
        this.endpoint = flushGeneration;
        this.identifier = plugin;
        this.operation = pluginInvoker;
        this.context = context;
        this.taskId = taskId;
    }
}
