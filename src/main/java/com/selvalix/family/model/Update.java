/*
 * Batch read from one JSON message carrying positions, devices and geofences. A list whose key is
 * missing stays null rather than empty, so readers must check for null.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    private List<Position> positions;
    private List<Device> devices;
    private List<GeoFence> geofences;

    public List<Position> getPositions() {
        return positions;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public List<GeoFence> getGeofences() {
        return geofences;
    }
}
