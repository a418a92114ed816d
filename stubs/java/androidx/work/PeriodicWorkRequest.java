// Stand-in for androidx.work's PeriodicWorkRequest (not served): a worker class, its interval and tags.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final long intervalMillis;
    final Set<String> tags;

    private PeriodicWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        intervalMillis = builder.intervalMillis;
        tags = new HashSet<>(builder.tags);
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMillis;
        private final Set<String> tags = new HashSet<>();

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit unit) {
            this.workerClass = workerClass;
            // Any interval is kept as given, unlike WorkManager, which raises intervals below
            // fifteen minutes to that minimum.
            this.intervalMillis = unit.toMillis(repeatInterval);
        }

        public Builder addTag(String tag) { tags.add(tag); return this; }

        public PeriodicWorkRequest build() { return new PeriodicWorkRequest(this); }
    }
}
