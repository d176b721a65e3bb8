/*
 * Supplier reporting, as a Boolean, whether the since-boot clock has reached a fixed deadline.
 */
package app.dorravex;

import android.os.SystemClock;

import functions.ValueSupplier;

public final class DeadlineCheck implements ValueSupplier {
    public final long deadlineMs;

    public DeadlineCheck(long deadlineMs) {
        this.deadlineMs = deadlineMs;
    }

    @Override // functions.ValueSupplier
    public final Object invoke() {
        // The deadline must come from elapsedRealtime, and reaching it exactly counts as passed.
        return Boolean.valueOf(SystemClock.elapsedRealtime() >= this.deadlineMs);
    }
}
