/*
 * Read-only event record read from JSON. id and deviceId fall back to 0 when missing, and
 * serverTime stays the raw string rather than a parsed Date.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewEvent {

    private long id;
    private String type;
    private long deviceId;
    private String serverTime;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getServerTime() {
        return serverTime;
    }
}
