/*
 * Value type holding a location request's interval and minimum interval. Priority 100 and minimum
 * distance 0.0 are fixed constants that are folded into equality, hashing and text.
 */
package app.dorravex;

public final class LocationRequestPolicy {
    public final long intervalMs;
    public final long minimumIntervalMs;

    public LocationRequestPolicy(long intervalMs, long minimumIntervalMs) {
        this.intervalMs = intervalMs;
        this.minimumIntervalMs = minimumIntervalMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocationRequestPolicy)) {
            return false;
        }
        LocationRequestPolicy other = (LocationRequestPolicy) obj;
        // The float comparison always holds, so equality depends only on the two intervals.
        return this.intervalMs == other.intervalMs && this.minimumIntervalMs == other.minimumIntervalMs && Float.compare(0.0f, 0.0f) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash combines priority, intervalMs, minimumIntervalMs and distance in that order
        // with factor 31. The constant terms shift every hash by the same amount, so equal objects
        // still share a hash.
        return Float.hashCode(0.0f) + ((Integer.hashCode(100) * 31 + Long.hashCode(this.intervalMs)) * 31 + Long.hashCode(this.minimumIntervalMs)) * 31;
    }

    @Override
    public final String toString() {
        // The printed name is DriverLocationRequestPolicy rather than the class name, and priority
        // and distance appear as fixed text.
        StringBuilder sb = new StringBuilder("DriverLocationRequestPolicy(priority=100, intervalMs=");
        sb.append(this.intervalMs);
        sb.append(", minimumIntervalMs=");
        sb.append(this.minimumIntervalMs);
        sb.append(", minimumDistanceM=0.0)");
        return sb.toString();
    }
}
