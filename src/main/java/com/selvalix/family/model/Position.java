/*
 * Read-only position fix read from JSON, with unknown keys dropped. It keeps the coordinates,
 * motion values, device time, address and a free-form attributes map.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private double altitude;
    /**
     * Boxed so a missing accuracy stays null, while the primitive doubles above fall back to 0.0.
     */
    private Double accuracy;
    private String protocol;
    private Date deviceTime;
    private String address;
    /**
     * Holds whatever the JSON object contains: Jackson's untyped mapping gives strings, booleans,
     * nested maps and lists, and numbers as Integer, Long or Double.
     */
    private Map<String, Object> attributes;

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public double getAltitude() {
        return altitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public String getProtocol() {
        return protocol;
    }

    public Date getDeviceTime() {
        return deviceTime;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
