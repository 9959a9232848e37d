/*
 * Describes an action tied to a click: a target URL, a local path, a header label and two integer
 * settings. It is built from a JSON object that may use short numeric keys or descriptive ones.
 */
package com.synomex.model;

import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickEvents {

    private String appUrl;
    private String description;
    private int value;
    private String headerLabel;
    private String localUrl;
    /**
     * Read from key "5" or "isOpenNewUrl" and kept as an int, not a boolean.
     */
    private int openNewUrl;

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getHeaderLabel() {
        return headerLabel;
    }

    public void setHeaderLabel(String headerLabel) {
        this.headerLabel = headerLabel;
    }

    public int getOpenNewUrl() {
        return openNewUrl;
    }

    public void setOpenNewUrl(int openNewUrl) {
        this.openNewUrl = openNewUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /**
     * Returns null for a null object. For each field the numeric key wins when present, and
     * otherwise the descriptive key is read: "0" appUrl, "1" description, "2" value, "3"
     * headerLabel, "4" localUrlPath, "5" isOpenNewUrl. For example {"0":"a","appUrl":"b"} gives
     * appUrl "a", while {"appUrl":"b"} gives "b".
     */
    public static ClickEvents getClickEventsFromJSObj(JSONObject jSClickEventsObj) throws JSONException {
        if (jSClickEventsObj == null) {
            return null;
        }
        ClickEvents clickEvents = new ClickEvents();

        clickEvents.setAppUrl((String) Utility.getJsonObjectValue(jSClickEventsObj, jSClickEventsObj.has("0") ? "0" : "appUrl"));
        clickEvents.setDescription((String) Utility.getJsonObjectValue(jSClickEventsObj, jSClickEventsObj.has("1") ? "1" : "description"));
        clickEvents.setHeaderLabel((String) Utility.getJsonObjectValue(jSClickEventsObj, jSClickEventsObj.has("3") ? "3" : "headerLabel"));
        clickEvents.setValue(Utility.getJsonObjectIntValue(jSClickEventsObj, jSClickEventsObj.has("2") ? "2" : "value"));
        clickEvents.setOpenNewUrl(Utility.getJsonObjectIntValue(jSClickEventsObj, jSClickEventsObj.has("5") ? "5" : "isOpenNewUrl"));
        clickEvents.setLocalUrl((String) Utility.getJsonObjectValue(jSClickEventsObj, jSClickEventsObj.has("4") ? "4" : "localUrlPath"));

        return clickEvents;
    }
}
