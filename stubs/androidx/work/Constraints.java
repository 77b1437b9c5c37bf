// Stand-in for androidx.work.Constraints of WorkManager 1.0.0-alpha: the network a work waits for.
package androidx.work;

/**
 * Only the network type is kept here, whereas the library's Constraints also holds charging,
 * battery, idle and storage conditions.
 */
public final class Constraints {
    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
