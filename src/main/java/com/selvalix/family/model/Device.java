/*
 * Jackson-bound device record that drops any property it doesn't declare on read. The app can set
 * name, uniqueId, category and phone. id, status and lastUpdate have only getters, but under
 * Jackson's default settings they are still filled from JSON through their private fields.
 */
package com.selvalix.family.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    /**
     * Stays 0 when the JSON has no id, because the field is a primitive.
     */
    private long id;
    private String name;
    private String uniqueId;
    private String status;
    private Date lastUpdate;
    private String category;
    private String phone;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getStatus() {
        return status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
