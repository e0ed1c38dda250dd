/*
 * Read-only geofence record read from JSON: it has no setters, drops unknown keys and keeps area
 * as an unparsed string.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoFence {

    private long id;
    private String name;
    private String area;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArea() {
        return area;
    }
}
