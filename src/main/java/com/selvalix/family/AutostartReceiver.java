/*
 * Starts TrackingService with a wakeful start when a broadcast arrives and the stored "status"
 * flag in loginPrefs is true; otherwise it does nothing.
 */
package com.selvalix.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AutostartReceiver extends WakefulReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        boolean live = prefs.getBoolean("status", false);
        if (live) {
            Intent serviceIntent = new Intent(context, TrackingService.class);
            startWakefulService(context, serviceIntent);
        }
    }

}
