/*
 * Immutable value that records whether to append, the offset to start from, and whether the work
 * is already complete, with equality over all three fields.
 */
package app.dorravex;

public final class ResumePlan {
    public final boolean append;
    public final long startingOffset;
    public final boolean alreadyComplete;

    public ResumePlan(boolean append, long startingOffset, boolean alreadyComplete) {
        this.append = append;
        this.startingOffset = startingOffset;
        this.alreadyComplete = alreadyComplete;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResumePlan)) {
            return false;
        }
        ResumePlan that = (ResumePlan) other;
        if (this.append != that.append || this.startingOffset != that.startingOffset || this.alreadyComplete != that.alreadyComplete) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash folds the fields in order with factor 31. For (true, 0, false): Boolean hashes
        // are 1231 and 1237, so (1231 * 31 + 0) * 31 + 1237 = 1184228.
        int hash = (Boolean.hashCode(this.append) * 31 + Long.hashCode(this.startingOffset)) * 31;
        return Boolean.hashCode(this.alreadyComplete) + hash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "ResumePlan(append=" + this.append + ", startingOffset=" + this.startingOffset + ", alreadyComplete=" + this.alreadyComplete + ")";
    }
}
