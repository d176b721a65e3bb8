/*
 * Immutable pair of a clock offset and its uncertainty, both in milliseconds, with equality that
 * compares both fields.
 */
package app.dorravex;

public final class ClockReading {
    public final long offsetMs;
    public final long uncertaintyMs;

    public ClockReading(long offsetMs, long uncertaintyMs) {
        this.offsetMs = offsetMs;
        this.uncertaintyMs = uncertaintyMs;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClockReading)) {
            return false;
        }
        ClockReading clockReading = (ClockReading) obj;
        return this.offsetMs == clockReading.offsetMs && this.uncertaintyMs == clockReading.uncertaintyMs;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash is 31 * hash(offset) + hash(uncertainty); for example, offsetMs 5 and
        // uncertaintyMs 2 give 5 * 31 + 2 = 157.
        int hash = Long.hashCode(this.offsetMs) * 31;
        return Long.hashCode(this.uncertaintyMs) + hash;
    }

    @Override // java.lang.Object
    public final String toString() {
        // The printed label is Reading, not ClockReading.
        StringBuilder sb = new StringBuilder("Reading(offsetMs=");
        sb.append(this.offsetMs);
        sb.append(", uncertaintyMs=");
        sb.append(this.uncertaintyMs);
        sb.append(")");
        return sb.toString();
    }
}
