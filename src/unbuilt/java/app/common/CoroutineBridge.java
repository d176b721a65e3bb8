/*
 * Runs a suspend block to completion on the calling thread: it wraps the block in a MapCoroutine
 * and blocks under an empty coroutine context until the result comes back.
 */
package app.common;

import coroutinecontext.EmptyContext;
import coroutines.CoroutineBuilders;
import functions.SuspendBlock;
import maps.MapCoroutine;

public abstract class CoroutineBridge {
    public static final Object runBlocking(SuspendBlock block) {
        // Clears a pending interrupt before blocking the current thread.
        Thread.interrupted();
        MapCoroutine mapCoroutine = new MapCoroutine(block, null);
        return CoroutineBuilders.blockOn(EmptyContext.INSTANCE, mapCoroutine);
    }
}
