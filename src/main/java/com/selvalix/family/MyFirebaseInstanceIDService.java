package com.selvalix.family;

import android.content.Context;

/**
 * Holds the alert mute state that the map menu and MyBroadcastReceiver toggle.
 */
public class MyFirebaseInstanceIDService {

    public static boolean isMuted(Context context) {
        return context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getBoolean("muteFlag", false);
    }
}
