/*
 * Sends watchdog control broadcasts through a context stored statically by the constructor. Each
 * static method logs its call, returns 1 if no Watchdog has been constructed yet, and otherwise
 * sends a broadcast with its own action and returns 0.
 */
package com.zaldara.broadcaster.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Watchdog
{	
	static final String TAG = "Watchdog";

    private static Context context = null;
    public Watchdog(Context ct)
    {
        // The application context is kept rather than ct, and each new Watchdog replaces it for
        // all static methods.
        context = ct.getApplicationContext();
    }
    public static int on() {
      Log.d(TAG, "watchdog on()");
      if(context == null){
        return 1;
      }
      Intent intent = new Intent("com.android.yf_watchdog_on");
      context.sendBroadcast(intent);
      return 0;
    }
    
    public static int off() {
      Log.d(TAG, "watchdog off()");
      if(context == null){
        return 1;
      }
      Intent intent = new Intent("com.android.yf_watchdog_off");
      context.sendBroadcast(intent);
      return 0;
    }
    
    public static int feed() {
      Log.d(TAG, "watchdog feed()");
      if(context == null){
        return 1;
      }
      Intent intent = new Intent("com.android.yf_watchdog_feed");
      context.sendBroadcast(intent);
      return 0;
    }
    
    public static int feedTime(int time) {
      Log.d(TAG, "watchdog feedTime(): " + time);
      if(context == null){
        return 1;
      }
      Intent intent = new Intent("com.android.yf_watchdog_feed_time");
      // The time argument travels as an int extra named time.
      intent.putExtra("time", time);
      context.sendBroadcast(intent);
      return 0;
    }	
}
