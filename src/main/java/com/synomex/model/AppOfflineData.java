/*
 * Holds one piece of data queued while offline, with its action and send date, and saves itself
 * through a DAO built around this object. The row id decides whether save inserts or updates, so
 * the same instance can be saved more than once.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.AppOfflineDataDAO;
import com.synomex.utils.LogUtility;

public class AppOfflineData {

    private static final String TAG = AppOfflineData.class.getSimpleName();

    private String offlineDataID;
    private String intID;
    private String offlineData;
    private String offlineAction;
    private String sendDate;

    /**
     * Stays -1 until the first successful save; after that it holds the id the DAO's insert
     * returned, which makes later saves update instead.
     */
    private long row_id = -1;

    public long getRow_id() {
        return row_id;
    }

    public void setRow_id(long row_id) {
        this.row_id = row_id;
    }

    public String getOfflineDataID() {
        return offlineDataID;
    }

    public void setOfflineDataID(String offlineDataID) {
        this.offlineDataID = offlineDataID;
    }

    public String getIntID() {
        return intID;
    }

    public void setIntID(String intID) {
        this.intID = intID;
    }

    public String getOfflineData() {
        return offlineData;
    }

    public void setOfflineData(String offlineData) {
        this.offlineData = offlineData;
    }

    public String getOfflineAction() {
        return offlineAction;
    }

    public void setOfflineAction(String offlineAction) {
        this.offlineAction = offlineAction;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    /**
     * Failures are logged and swallowed, so callers get no signal; if the insert throws, row_id
     * keeps -1 and the next call tries the insert again.
     */
    public void save(Context context) {
        try {
            AppOfflineDataDAO appOfflineDataDAO = new AppOfflineDataDAO(context, this);
            if(appOfflineDataDAO != null) {
                if (row_id == -1) {
                    row_id = appOfflineDataDAO.save();
                } else {
                    appOfflineDataDAO.update();
                }
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(TAG, e);
        }
    }
}
