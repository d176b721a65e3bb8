/*
 * Function1 that forwards a String result to DorravexNativePlugin.onLocationQueueFlushed,
 * returning whatever that handler returns. The handler also receives the flush flag, plugin,
 * context, generation counter and pending call captured at construction.
 */
package app.dorravex;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginInvoker implements Function1 {
    /**
     * The atomics are kept by reference, so the handler reads and updates the same state as every
     * other holder.
     */
    public final AtomicBoolean flushCompleted;
    public final DorravexNativePlugin plugin;
    public final Context context;
    public final AtomicInteger flushGeneration;
    public final com.getcapacitor.PluginCall call;

    public PluginInvoker(AtomicBoolean flushCompleted, DorravexNativePlugin plugin, Context context, AtomicInteger flushGeneration, com.getcapacitor.PluginCall call) {
        this.flushCompleted = flushCompleted;
        this.plugin = plugin;
        this.context = context;
        this.flushGeneration = flushGeneration;
        this.call = call;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument is cast to String, so any other non-null type throws ClassCastException
        // before the handler runs.
        return DorravexNativePlugin.onLocationQueueFlushed(this.flushCompleted, this.plugin, this.context, this.flushGeneration, this.call, (String) obj);
    }
}
