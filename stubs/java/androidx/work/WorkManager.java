// Stand-in for androidx.work's WorkManager (not served): runs each periodic request's worker
// at once and then every interval on a background thread, by unique name and tag.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final Map<String, PeriodicWorkRequest> requests = new ConcurrentHashMap<>();

    private WorkManager(Context context) { this.context = context; }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new WorkManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        cancel(uniqueWorkName);
        requests.put(uniqueWorkName, request);
        // Work lives only in memory and runs at a fixed rate from now on one thread, unlike
        // WorkManager, which persists it across restarts and schedules it through the system.
        futures.put(uniqueWorkName, executor.scheduleAtFixedRate(() -> {
            try {
                request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters()).run();
            } catch (Exception error) {
                Log.e("WorkManager", "Worker failed", error);
            }
        }, 0, request.intervalMillis, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        for (String uniqueWorkName : new ArrayList<>(requests.keySet()))
            if (requests.get(uniqueWorkName).tags.contains(tag)) cancel(uniqueWorkName);
    }

    private void cancel(String uniqueWorkName) {
        ScheduledFuture<?> future = futures.remove(uniqueWorkName);
        if (future != null) future.cancel(false);
        requests.remove(uniqueWorkName);
    }
}
