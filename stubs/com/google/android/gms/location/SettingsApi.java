// Stand-in for Google Play services SettingsApi: answers the location settings check from the real LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    // Success when GPS is on; otherwise RESOLUTION_REQUIRED whose resolution opens the location settings screen.
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Status status;
        // The request is ignored and only GPS is checked, whereas the library checks the settings
        // each request needs.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = new Status(CommonStatusCodes.SUCCESS);
        } else {
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", resolution);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
