/*
 * Continuation state for RoomTransactions.retryOnBusy. On resumption it stores the result, marks
 * label, and calls retryOnBusy again with itself so the suspended call continues.
 */
package app.retry;

import app.common.RoomTransactions;

import functions.PluginFunction;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import support.Mutex;

public final class RetryContinuation extends ContinuationImpl {
   public Mutex mutex;
   public PluginFunction block;
   public boolean readOnly;
   public boolean inTransaction;
   public Object result;
   public int label;

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks the continuation as resumed rather than freshly entered.
      this.label |= Integer.MIN_VALUE;
      return RoomTransactions.retryOnBusy(null, false, false, null, this);
   }

   public RetryContinuation(Continuation continuation) {
      super(continuation);
   }
}
