/*
 * Sets an activity's status bar to a resource colour dimmed in HSV space, and does nothing below
 * API 21, where setStatusBarColor does not exist.
 */
package com.selvalix.family;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Darkens the status bar colour on API level 21 and above.
 */
class StatusBarTint {
    @SuppressLint("NewApi")
    public static void tintStatusBar(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(darken(ContextCompat.getColor(activity, color)));
        }
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness is scaled: a value of 1.0 becomes 0.8, while hue and saturation are
        // kept, and the resulting colour is opaque.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }
}
