// Stand-in for AndroidX WorkManager's Constraints: the network a run needs.
package androidx.work;

/**
 * Keeps only the network type; AndroidX's Constraints also cover battery, charging, storage and
 * idle.
 */
public final class Constraints {
    final NetworkType requiredNetworkType;

    Constraints(NetworkType requiredNetworkType) { this.requiredNetworkType = requiredNetworkType; }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() { return new Constraints(requiredNetworkType); }
    }
}
