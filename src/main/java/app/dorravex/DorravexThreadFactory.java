/*
 * Thread factory whose kind, fixed at construction, decides how each thread is made. Kinds 0 to 2
 * delegate to DorravexNativePlugin factory methods. Kind 3, kind 4 and every other value build a
 * named daemon thread here.
 */
package app.dorravex;

import java.util.concurrent.ThreadFactory;

import pe.dorravex.app.DorravexNativePlugin;

public final class DorravexThreadFactory implements ThreadFactory {
    /**
     * Selects the branch in newThread. Values outside 0 to 4 fall to the live-location default, so
     * an unexpected kind raises no error.
     */
    public final int kind;

    public DorravexThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return DorravexNativePlugin.createSignOutThread(runnable);
            case 1:
                return DorravexNativePlugin.createFlushThread(runnable);
            case 2:
                return DorravexNativePlugin.createFlushTimerThread(runnable);
            case 3: {
                Thread thread = new Thread(runnable, "dorravex-fcm-registration");
                // Daemon status keeps these threads from holding the JVM open at exit.
                thread.setDaemon(true);
                return thread;
            }
            case 4: {
                Thread thread = new Thread(runnable, "dorravex-update-download");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "dorravex-live-location");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
