// Stand-in for Crashlytics: the crash-reporting kit; crashes stay on the device.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
