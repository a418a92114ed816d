/*
 * Sets four GPIO lines by broadcasting an intent with the action "com.android.yf_set_gpio" that
 * carries the line name and the requested value. The constructor stores a context in a static
 * field that all the static setters share. At least one instance must therefore be built before
 * any setter is called, or each setter returns 1 without sending anything.
 */
package com.zaldara.broadcaster.client;

import android.content.Context;
import android.content.Intent;

public class Gpio {
    //SET GPIO
    static final String   TAG = "Gpio";
    /**
     * Static, so every setter uses the context from the most recently constructed instance.
     */
    private static Context context = null;
    public Gpio(Context ct){
        // Storing the application context keeps this static field from holding an activity alive.
        context = ct.getApplicationContext();
    }

    public static int setGpio1Value(int value) {
        if(context == null){
            // 1 means no context has been set yet, and nothing is broadcast.
            return 1;
        }

        final String operation = "com.android.yf_set_gpio";
        final String gpio_num = "gpio1";
        //Using "com.android.yf_set_gpio" to control all gpios’ value

        final Intent intent = new Intent(operation);
        intent.putExtra("gpio", gpio_num);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);

        // 0 only means the broadcast was sent, not that the pin changed.
        return 0;
    }

    /**
     * This works like setGpio1Value but targets "gpio2", and the value is passed through
     * unchecked.
     */
    public static int setGpio2Value(int value) {
        if(context == null){
            return 1;
        }

        final String operation = "com.android.yf_set_gpio";
        final String gpio_num = "gpio2";

        final Intent intent = new Intent(operation);
        intent.putExtra("gpio", gpio_num);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);

        return 0;
    }

    public static int setGpio3Value(int value) {
        if(context == null){
            return 1;
        }

        final String operation = "com.android.yf_set_gpio";
        final String gpio_num = "gpio3";

        final Intent intent = new Intent(operation);
        intent.putExtra("gpio", gpio_num);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);

        return 0;
    }

    public static int setGpio4Value(int value) {
        if(context == null){
            return 1;
        }

        final String operation = "com.android.yf_set_gpio";
        final String gpio_num = "gpio4";

        final Intent intent = new Intent(operation);
        intent.putExtra("gpio", gpio_num);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);

        return 0;
    }
}
