/*
 * Keeps the "muteFlag" preference in loginPrefs in step with broadcast actions: "MUTE" sets it to
 * true and "UNMUTE" to false.
 */
package com.selvalix.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("UNMUTE"))
            context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putBoolean("muteFlag", false).apply();
        if (action.equals("MUTE"))
            context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putBoolean("muteFlag", true).apply();
        // "DISMISS" is matched but changes nothing.
        if (action.equals("DISMISS"))
            ;
    }
}
