// Stand-in for Google Play services LocationServices: the location API token and the settings API.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Object> API = new Api<>();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
