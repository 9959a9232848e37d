/*
 * Holds one active session's fields as plain text and orders sessions so that sorting a list puts
 * the newest timestamp first.
 */
package com.synomex.model;

/**
 * A signed-in device of the user, as the active-sessions list shows it.
 */
public class ActiveSession implements Comparable<ActiveSession> {

    /**
     * Read only by compareTo for ordering, so every session must use the same fixed-width format
     * for text order to follow time order.
     */
    private String timestamp;
    private String userID;
    private String organizationID;
    private String deviceName;
    private String deviceType;
    private String IP;
    private String deviceID;
    private String country;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** Newest first: ISO timestamps compare as text. */
    @Override
    public int compareTo(ActiveSession another) {
        // A missing timestamp counts as the empty string, which is smaller than any other text, so
        // after the reversed comparison such sessions sort last.
        String mine = timestamp == null ? "" : timestamp;
        String theirs = another.timestamp == null ? "" : another.timestamp;
        // The operands are swapped to reverse natural order: for two timestamps that differ only
        // in the hour, 09 against 10, the session at 10 comes first.
        return theirs.compareTo(mine);
    }
}
