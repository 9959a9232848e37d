/*
 * Holds a user id and org id together with the selected tab, theme and load control, and persists
 * them through UserConfigDAO. It follows the same rowId rule as AppConfigs: insert while unsaved,
 * update afterwards.
 */
package com.synomex.model.configs;

import android.content.Context;

import com.synomex.dao.UserConfigDAO;
import com.synomex.utils.LogUtility;

public class UserConfig {
	private String userID;
	private String orgID;
	private int selectedTab;
	private int loadControl;
	private int selectedTheme;
	/**
	 * -1 means the record has not been stored yet.
	 */
	private long rowId=-1;

	 private final static String TAG = UserConfig.class.getSimpleName();
	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public int getLoadControl() {
		return loadControl;
	}

	public void setLoadControl(int loadControl) {
		this.loadControl = loadControl;
	}

	public int getSelectedTheme() {
		return selectedTheme;
	}

	public void setSelectedTheme(int selectedTheme) {
		this.selectedTheme = selectedTheme;
	}

	/**
	 * The first save inserts and records the returned id, and later saves update that row.
	 * Exceptions are logged, not rethrown, so a failed insert leaves rowId at -1 and the next call
	 * inserts again.
	 */
	public void save(Context applicationContext) {
		UserConfigDAO userConfigDAO;
		try {
			userConfigDAO = new UserConfigDAO(applicationContext, this);
			if(userConfigDAO!=null){
				if(rowId==-1)
					rowId=userConfigDAO.save();
				else
					userConfigDAO.update();
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		
	}
	
	
}
