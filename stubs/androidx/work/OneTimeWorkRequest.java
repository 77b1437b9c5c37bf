// Stand-in for androidx.work.OneTimeWorkRequest of WorkManager 1.0.0-alpha: a worker class with its
// constraints, input and tags.
package androidx.work;

import java.util.HashSet;
import java.util.Set;

/**
 * No id is given to a request here, whereas the library assigns each request a UUID returned by
 * getId().
 */
public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Constraints constraints;
    final Data inputData;
    final Set<String> tags;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        constraints = builder.constraints;
        inputData = builder.inputData;
        tags = builder.tags;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Constraints constraints = new Constraints.Builder().build();
        private Data inputData = new Data.Builder().build();
        private final Set<String> tags = new HashSet<>();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
