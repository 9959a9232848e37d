/*
 * Holds the app's configuration values, such as tab and app visibility switches, branding and hint
 * text, and the various server endpoint URLs, as a plain mutable bean that writes itself to
 * storage through AppConfigsDAO. Most members are getter and setter pairs. The on/off switches are
 * stored as ints and read as booleans that are true only when the stored value is exactly 1. rowId
 * tracks whether the record has been stored: save inserts while it is -1 and keeps the returned
 * id, then updates on later calls.
 */
package com.synomex.model.configs;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.dao.AppConfigsDAO;
import com.synomex.utils.LogUtility;

public class AppConfigs {
	private String host;
	/**
	 * The show flags start at 1, so each tab and the apps area count as shown until a setter
	 * stores another value.
	 */
	private int showTabs=1;
	private int showApps=1;
	private int showAppsTab=1;
	private int showRecentTab=1;
	private int showContactTab=1;
	private int showFileTab=1;
	private int showSettingsTab=1;
	private String orgBrandingName;
	private String emailWaterMark;
	private String passwordWaterMark;
	private String emailExample;
	
	/**
	 * -1 marks a record not yet stored; save replaces it with the id returned by the insert.
	 */
	private long rowId=-1;
	private String searchDomain;
	private String privacyPolicyURL;
	private String TermsOfServiceURL;
	private String defaultOrg;
	private String loadControl;
	private int defaultTab;
	private int defaultTheme;
	private int deviceType;
	/**
	 * Starts at 0, so isByPassLogin is false until setByPassLogin(1) is called.
	 */
	private int byPassLogin;
	private String baseURL;	
	private String restSerURL;
	private String socketSerURL;
	private String fileSerURL;
	private String integrationSerURL;
	private String helpDeskURL;
	private String orgID;
	private String androidBuildVersion;
	private String loadUrl;
	private String elasticSearchUrl;
	private String appLogo;
	private String authKey;
	/**
	 * Also starts at 0, so isDefaultCustomApp is false until the value is set to 1.
	 */
	private int defaultCustomApp;
	private String appIntID;
	private String defaultIntCmd;
	private String appFileSerURL;
    private boolean isOneOrgOnly = false;


    /**
     * Log tag passed to LogUtility when save catches an exception.
     */
    private final static String TAG = AppConfigs.class.getSimpleName();

	public String getHost() {
		return host;
	}

	public String getBaseDomainName() {
		// Lowercases the host, then removes every ".com" substring, not only a trailing one. For
		// example, "Chat.Example.COM" becomes "chat.example", while "my.community.com" becomes
		// "mymunity" because the ".com" inside ".community" is removed too. A null or empty host
		// falls back to a fixed default name run through the same two steps.
		return android.text.TextUtils.isEmpty(this.host)?"defaulthost.example".toLowerCase().replace(".com", ""):this.host.toLowerCase().replace(".com", "");
	}
	public void setHost(String host) {
		this.host = host;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getSearchDomain() {
		return searchDomain;
	}

	public void setSearchDomain(String searchDomain) {
		this.searchDomain = searchDomain;
	}

	public String getPrivacyPolicyURL() {
		return privacyPolicyURL;
	}
	public void setPrivacyPolicyURL(String privacyPolicyURL) {
		this.privacyPolicyURL = privacyPolicyURL;
	}

	public String getTermsOfServiceURL() {
		return TermsOfServiceURL;
	}

	public void setTermsOfServiceURL(String termsOfServiceURL) {
		TermsOfServiceURL = termsOfServiceURL;
	}

	public String getDefaultOrg() {
		return defaultOrg;
	}

	public void setDefaultOrg(String defaultOrg) {
		this.defaultOrg = defaultOrg;
	}

	public String getLoadControl() {
		return loadControl;
	}

	public void setLoadControl(String loadControl) {
		this.loadControl = loadControl;
	}

	public int getDefaultTab() {
		return defaultTab;
	}

	public void setDefaultTab(int defaultTab) {
		this.defaultTab = defaultTab;
	}

	public int getDefaultTheme() {
		return defaultTheme;
	}

	public void setDefaultTheme(int defaultTheme) {
		this.defaultTheme = defaultTheme;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isByPassLogin() {
		// Only exactly 1 counts as true; a stored 2 or -1 reads as false. getByPassLogin returns
		// the raw int instead.
		return byPassLogin==1?true:false;
	}

	public void setByPassLogin(int byPassLogin) {
		this.byPassLogin = byPassLogin;
	}
	public String getBaseURL() {
		return baseURL;
	}
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	public String getRestSerURL() {
		return restSerURL;
	}

	public void setRestSerURL(String restSerURL) {
		this.restSerURL = restSerURL;
	}

	public String getSocketSerURL() {
		return socketSerURL;
	}

	public void setSocketSerURL(String socketSerURL) {
		this.socketSerURL = socketSerURL;
	}

	public String getFileSerURL() {
		return fileSerURL;
	}

	public String getAppFileSerURL() {
		return appFileSerURL;
	}

	public void setAppFileSerURL(String appFileSerURL) {
		this.appFileSerURL = appFileSerURL;
	}

	public void setFileSerURL(String fileSerURL) {
		this.fileSerURL = fileSerURL;
	}

	public String getIntegrationSerURL() {
		return integrationSerURL;
	}

	public void setIntegrationSerURL(String integrationSerURL) {
		this.integrationSerURL = integrationSerURL;
	}

	public String getHelpDeskURL() {
		return helpDeskURL;
	}
	public void setHelpDeskURL(String helpDeskURL) {
		this.helpDeskURL = helpDeskURL;
	}
	public int getByPassLogin() {
		return byPassLogin;
	}
	
	public String getAndroidBuildVersion() {
		return androidBuildVersion;
	}
	public void setAndroidBuildVersion(String androidBuildVersion) {
		this.androidBuildVersion = androidBuildVersion;
	}
	public String getLoadUrl() {
		return loadUrl;
	}
	public void setLoadUrl(String loadUrl) {
		this.loadUrl = loadUrl;
	}
	public String getElasticSearchUrl() {
		return elasticSearchUrl;
	}

	public void setElasticSearchUrl(String elasticSearchUrl) {
		this.elasticSearchUrl = elasticSearchUrl;
	}
	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	public String getAppLogo() {
		return appLogo;
	}

	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	public boolean isShowTabs() {
		// Same 1-only rule as the other switches; any other stored value reads as hidden.
		return showTabs==1?true:false;
	}
	public void setShowTabs(int showTabs) {
		this.showTabs = showTabs;
	}
	public boolean isShowApps() {
		return showApps==1?true:false;
	}
	public void setShowApps(int showApps) {
		this.showApps = showApps;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public boolean isDefaultCustomApp() {
		return defaultCustomApp==1?true:false;
	}

	public void setDefaultCustomApp(int defaultCustomApp) {
		this.defaultCustomApp = defaultCustomApp;
	}

	public String getAppIntID() {
		return appIntID;
	}

	public void setAppIntID(String appIntID) {
		this.appIntID = appIntID;
	}

	public String getDefaultIntCmd() {
		return defaultIntCmd;
	}

	public void setDefaultIntCmd(String defaultIntCmd) {
		this.defaultIntCmd = defaultIntCmd;
	}

    public boolean isOneOrgOnly() {
        return isOneOrgOnly;
    }

    public void setOneOrgOnly(boolean isOneOrgOnly) {
        this.isOneOrgOnly = isOneOrgOnly;
    }

    /**
     * The choice between insert and update rests on rowId. The first call on a fresh object
     * inserts a row and keeps its id, so a second call updates that row instead of inserting
     * another. A rowId set through setRowId goes straight to update. Any exception is logged under
     * TAG and not rethrown, so the caller gets no signal, and a failed insert leaves rowId at -1.
     */
    public void save(Context applicationContext) {
		AppConfigsDAO configsDAO;
		try {
			configsDAO = new AppConfigsDAO(applicationContext, this);
			if(configsDAO!=null){
				if(rowId==-1)
					rowId=configsDAO.save();
				else
					configsDAO.update();
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		
	}

	public boolean isShowAppsTab() {
		return showAppsTab==1?true:false;
	}

	public void setShowAppsTab(int showAppsTab) {
		this.showAppsTab = showAppsTab;
	}

	public boolean isShowRecentTab() {
		return showRecentTab==1?true:false;
	}

	public void setShowRecentTab(int showRecentTab) {
		this.showRecentTab = showRecentTab;
	}

	public boolean isShowContactTab() {
		return showContactTab==1?true:false;
	}

	public void setShowContactTab(int showContactTab) {
		this.showContactTab = showContactTab;
	}

	public boolean isShowFileTab() {
		return showFileTab==1?true:false;
	}

	public void setShowFileTab(int showFileTab) {
		this.showFileTab = showFileTab;
	}

	public boolean isShowSettingsTab() {
		return showSettingsTab==1?true:false;
	}

	public void setShowSettingsTab(int showSettingsTab) {
		this.showSettingsTab = showSettingsTab;
	}

	public String getOrgBrandingName() {
		return orgBrandingName;
	}

	public void setOrgBrandingName(String orgBrandingName) {
		this.orgBrandingName = orgBrandingName;
	}

	public String getEmailWaterMark() {
		return emailWaterMark;
	}

	public void setEmailWaterMark(String emailWaterMark) {
		this.emailWaterMark = emailWaterMark;
	}

	public String getPasswordWaterMark() {
		return passwordWaterMark;
	}

	public void setPasswordWaterMark(String passwordWaterMark) {
		this.passwordWaterMark = passwordWaterMark;
	}

	public String getEmailExample() {
		return emailExample;
	}

	public void setEmailExample(String emailExample) {
		this.emailExample = emailExample;
	}
}
