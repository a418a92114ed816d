// Stand-in for androidx.work's WorkerParameters (not served): the parameters a worker is built with.
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {}
}
