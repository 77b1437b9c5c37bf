// Stand-in for com.firebase.jobdispatcher.Job (not served). Jobs are one-off and live as long as
// the process, so the recurring flag and the lifetime are accepted as given.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job extends JobParameters {
    final Class<? extends JobService> service;
    final Trigger trigger;
    final boolean replaceCurrent;

    private Job(Builder builder) {
        super(builder.tag, builder.extras);
        service = builder.service;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private Bundle extras = new Bundle();
        private Trigger trigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * Nothing is checked here, while the library validates the job at build and throws on an
         * invalid one; a job without a tag reaches the driver's map under the null key.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
