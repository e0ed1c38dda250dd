/*
 * Watches for changes in the set of enabled location providers and passes the new on or off state
 * to ClientActivity's static notifications and then to a listener. register must be called before
 * unregister, and both use the context given at construction.
 */
package com.selvalix.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

public class LocationProviderReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationProviderReceiver";

    private final Context context;
    private final LocationManager locationManager;
    private final LocationStateListener listener;

    public LocationProviderReceiver(Context context, LocationStateListener listener) {
        this.context = context;
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled() {
        // Counts as enabled only when more than one provider is enabled; one or none reads as off.
        return locationManager.getProviders(true).size() > 1;
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and a null listener, are ignored.
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && listener != null) {
            boolean enabled = isLocationEnabled();
            timber.log.Timber.i(TAG + "> Location Services " + (enabled ? "on" : "off"));
            ClientActivity.notifyAutostart(enabled);
            ClientActivity.notifyStatus(enabled);
            listener.onLocationStateChanged(enabled);
        }
    }

    public interface LocationStateListener {
        void onLocationStateChanged(boolean enabled);
    }
}
