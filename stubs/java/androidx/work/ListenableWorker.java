// Stand-in for androidx.work's ListenableWorker (not served): the base of every worker.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    public ListenableWorker(Context context, WorkerParameters parameters) {}

    abstract Result run();

    public static class Result {
        private Result() {}

        public static Result success() { return new Result(); }
    }
}
