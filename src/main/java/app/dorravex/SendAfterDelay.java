/*
 * SendAction variant carrying a delay in milliseconds, compared and hashed by that delay alone.
 */
package app.dorravex;

import app.common.SendAction;

public final class SendAfterDelay extends SendAction {
    public final long delayMs;

    public SendAfterDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SendAfterDelay)) {
            return false;
        }
        // A zero delay still differs from DoNotSend, which is a separate type.
        return this.delayMs == ((SendAfterDelay) obj).delayMs;
    }

    @Override
    public final int hashCode() {
        // Equal delays give equal hashes, matching equals.
        return Long.hashCode(this.delayMs);
    }

    @Override
    public final String toString() {
        // For a 500 ms delay this yields Send(delayMs=500).
        return "Send(delayMs=" + this.delayMs + ")";
    }
}
