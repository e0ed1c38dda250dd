/*
 * Read-only latitude, longitude and zoom from JSON; each is 0 when its key is absent, because all
 * three are primitives.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private double latitude;
    private double longitude;
    private int zoom;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }
}
