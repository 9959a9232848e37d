/*
 * Stores one filter for an integration as raw JSON text, together with the user and organisation
 * it belongs to, and writes it through IntegrationFilterDAO. A rowId of -1 means not yet stored;
 * save inserts in that case and keeps the returned id, so later saves update the same row.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.IntegrationFilterDAO;
import com.synomex.utils.LogUtility;

import org.json.JSONObject;

public class IntegrationFilter {
    private static final String TAG = IntegrationFilter.class.getSimpleName();
    private long rowId = -1;
    private String integrationID;
    private String filterCriteria;
    private String authUserId;
    private String orgId;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getIntegrationID() {
        return integrationID;
    }

    public void setIntegrationID(String integrationID) {
        this.integrationID = integrationID;
    }

    public String getFilterCriteria() {
        return filterCriteria;
    }

    /**
     * Parses filterCriteria again on every call; returns null and prints the error when the text
     * cannot be parsed as a JSON object.
     */
    public JSONObject getFilterCriteriaJson() {
       JSONObject object = null;
        try {
            object = new JSONObject(filterCriteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    public void setFilterCriteria(String filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    public String getAuthUserId() {
        return authUserId;
    }

    public void setAuthUserId(String authUserId) {
        this.authUserId = authUserId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * No field is checked first. DAO failures are logged and leave rowId as it was, so a failed
     * first save keeps -1.
     */
    public void save(Context context) {
        try {
            IntegrationFilterDAO dao = new IntegrationFilterDAO(context, this);
            if (dao != null) {
                if (rowId == -1) {
                    rowId = dao.save();
                } else {
                    dao.update();
                }
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
    }
}
