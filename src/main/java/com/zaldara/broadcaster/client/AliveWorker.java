/*
 * A WorkManager worker that scans the running app processes for one named
 * com.zaldara.broadcaster.client and, if none is found, launches StartActivity in a new task. It
 * returns success whether or not it started the activity, so each run counts as completed work.
 */
package com.zaldara.broadcaster.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

//класс перезапуска приложения если оно не работает
public class AliveWorker extends Worker {
    public static final String TAG = "AliveWorker";

    private Context context = null;

    public AliveWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "doWork()");
        boolean workinng = false;
        ActivityManager activityManager;
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // If getRunningAppProcesses returns null, the flag stays false and the activity is started
        // as if the client were not running.
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo prInfo : procList) {
                Log.d(TAG, "processName: " + prInfo.processName);
                // Only an exact match on the process name counts, so a process with a suffix such
                // as ":service" does not.
                if (prInfo.processName.equals("com.zaldara.broadcaster.client")) {
                    workinng = true;
                }
            }
        }
        if(!workinng){
            Log.d(TAG, "broadcaster client do not workind");
            startMainActivity();
        }else{
            Log.d(TAG, "broadcaster client workind");
        }
        return Result.success();
    }

    private void startMainActivity() {
        Log.i(TAG, "Start main activity");
        final Intent intent = new Intent(context, StartActivity.class);
        // Starting an activity from a context that is not an Activity requires the new-task flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
