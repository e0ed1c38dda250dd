/*
 * Static wrappers that send a message to Android's log under one fixed tag; log() writes at
 * warning level, not at debug or info.
 */
package app.logging;

import android.util.Log;

public class AppLogger {

    private static final String TAG = "AppLogger";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
