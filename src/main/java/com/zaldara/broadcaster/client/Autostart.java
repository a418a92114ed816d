/*
 * A broadcast receiver that starts MaintainService, with a launcherTag extra of "Autostart",
 * whenever it receives a broadcast, unless a private preference flag turns this off. isEnabled and
 * setEnabled read and write that flag, which counts as true until it is first written.
 */
package com.zaldara.broadcaster.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Autostart extends BroadcastReceiver {
    public static final String TAG = "Autostart";
    private static final int defaultStartupDelay = 60000;
    private Context context;

    public Context getContext() {
        return this.context;
    }

    public static boolean isEnabled(final Context context) {
        return context.getSharedPreferences("evax10_startup", Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    public static boolean setEnabled(final Context context, final boolean enabled) {
        // commit writes synchronously and returns whether the write succeeded.
        return context.getSharedPreferences("evax10_startup", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The flag is checked before anything else, so a disabled receiver neither logs nor keeps
        // the context.
        if (!isEnabled(context))
            return;
        Log.i(TAG, "onReceive()");
        this.context = context;
        Intent PService  = new Intent(context, MaintainService.class);
        PService.putExtra("launcherTag", "Autostart");
        context.startService(PService);
    }
}
