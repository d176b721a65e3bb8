// Stand-in for Play services' CurrentLocationRequest: one fresh fix, within an age and a time limit.
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    final int priority;
    final long maxUpdateAgeMillis;
    final long durationMillis;

    CurrentLocationRequest(Builder builder) {
        priority = builder.priority;
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
        durationMillis = builder.durationMillis;
    }

    public static final class Builder {
        private int priority = 102;
        private long maxUpdateAgeMillis = 60_000L;
        private long durationMillis = Long.MAX_VALUE;

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        /**
         * No check here; Play services' builder rejects a duration that is not positive.
         */
        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public CurrentLocationRequest build() { return new CurrentLocationRequest(this); }
    }
}
