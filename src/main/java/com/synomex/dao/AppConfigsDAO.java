/*
 * Stores the app configuration in the AppConfigsTable of a content provider and rebuilds it from
 * query cursors. getContentValues and getAppConfigsFromCursor map model fields to the same column
 * names in both directions, so a field added to one must be added to the other. save, update and
 * remove act on the AppConfigs held by the DAO, matching rows by its row id.
 * addOrUpdateAppConfigItem parses the server's orgSettings JSON and lays it over the first stored
 * row or a fresh model. It then saves the result and pushes it to AppConfigManager and the current
 * user's theme.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.configs.AppConfigs;
import com.synomex.service.AppConfigManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class AppConfigsDAO extends BaseDAO {

    /**
     * Simple class name, used as the log prefix in addOrUpdateAppConfigItem.
     */
    public static final String TAG = AppConfigsDAO.class.getSimpleName();
    /**
     * Model written by save, update and remove. It may be null through the second constructor, and
     * then those methods do nothing: save returns -1 and remove returns false.
     */
    private AppConfigs appConfigs;

    /**
     * Starts from an empty model, so save here inserts a row with whatever defaults AppConfigs
     * has.
     */
    public AppConfigsDAO(Context context) {
        super(context);
        this.appConfigs = new AppConfigs();
    }

    public AppConfigsDAO(Context context, AppConfigs appConfigs) {
        super(context);
        this.appConfigs = appConfigs;
    }

    @Override
    public int save() throws Exception {
        // -1 means no row was inserted: either the model is null or the provider gave back no Uri.
        int newId = -1;
        if (appConfigs != null) {
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = resolver.insert(Tables.AppConfigsTable.CONTENT_URI, getContentValues());
            if (uri != null) {
                // The id is parsed from the last path segment of the returned Uri and narrowed to
                // int, so an id beyond int range would wrap.
                newId = (int) ContentUris.parseId(uri);
            }
        }
        return newId;
    }

    @Override
    public void update() throws Exception {
        if (appConfigs != null) {
            // Matches on the model's row id, so a model whose id matches no stored row updates
            // nothing and raises no error.
            getContext().getContentResolver().update(Tables.AppConfigsTable.CONTENT_URI, getContentValues(), "_id =?", new String[]{String.valueOf(appConfigs.getRowId())});
        }
    }

    @Override
    public boolean remove() throws Exception {
        if (appConfigs != null) {
            int value = getContext().getContentResolver().delete(Tables.AppConfigsTable.CONTENT_URI, "_id =?", new String[]{String.valueOf(appConfigs.getRowId())});
            // True only when at least one row matched the row id.
            return value > 0;
        }
        return false;
    }

    /**
     * Booleans are stored as 1 or 0 and read back as ints by getAppConfigsFromCursor. No _id is
     * put, so the row id is left to the provider on insert and kept on update. The model's host is
     * not written here. A non-null model is required, which save and update check first.
     */
    public ContentValues getContentValues() {

        ContentValues objContentValues = new ContentValues();
        objContentValues.put("orgID", appConfigs.getOrgID());
        objContentValues.put("appLogo", appConfigs.getAppLogo());
        // Column names do not always follow the getter names: the branding name goes to
        // appBrandingName and the help desk URL to helpCenterURL. The reader uses the same names.
        objContentValues.put("appBrandingName", appConfigs.getOrgBrandingName());
        objContentValues.put("restServerDomain", appConfigs.getRestSerURL());
        objContentValues.put("socketHost", appConfigs.getSocketSerURL());
        objContentValues.put("fileHost", appConfigs.getFileSerURL());
        objContentValues.put("appFileHost", appConfigs.getAppFileSerURL());
        objContentValues.put("searchDomain", appConfigs.getSearchDomain());
        objContentValues.put("elasticSearchUrl", appConfigs.getElasticSearchUrl());
        objContentValues.put("integrationDomain", appConfigs.getIntegrationSerURL());
        objContentValues.put("privacyPolicyURL", appConfigs.getPrivacyPolicyURL());
        objContentValues.put("TermsOfServiceURL", appConfigs.getTermsOfServiceURL());
        objContentValues.put("helpCenterURL", appConfigs.getHelpDeskURL());
        objContentValues.put("loadControl", appConfigs.getLoadControl());
        objContentValues.put("loadUrl", appConfigs.getLoadUrl());
        objContentValues.put("defaultTab", appConfigs.getDefaultTab());
        objContentValues.put("defaultTheme", appConfigs.getDefaultTheme());
        objContentValues.put("deviceType", appConfigs.getDeviceType());
        objContentValues.put("byPassLogin", appConfigs.isByPassLogin() ? 1 : 0);
        objContentValues.put("defaultOrg", appConfigs.getDefaultOrg());
        objContentValues.put("baseURL", appConfigs.getBaseURL());
        objContentValues.put("androidBuildVersion", appConfigs.getAndroidBuildVersion());
        objContentValues.put("showApps", appConfigs.isShowApps() ? 1 : 0);
        objContentValues.put("showTabs", appConfigs.isShowTabs() ? 1 : 0);
        objContentValues.put("authKey", appConfigs.getAuthKey());
        objContentValues.put("defCustApp", appConfigs.isDefaultCustomApp() ? 1 : 0);
        objContentValues.put("appIntID", appConfigs.getAppIntID());
        objContentValues.put("defIntCmd", appConfigs.getDefaultIntCmd());
        objContentValues.put("showAppsTab", appConfigs.isShowAppsTab() ? 1 : 0);
        objContentValues.put("showRecentTab", appConfigs.isShowRecentTab() ? 1 : 0);
        objContentValues.put("showContactTab", appConfigs.isShowContactTab() ? 1 : 0);
        objContentValues.put("showFileTab", appConfigs.isShowFileTab() ? 1 : 0);
        objContentValues.put("showSettingTab", appConfigs.isShowSettingsTab() ? 1 : 0);
        objContentValues.put("emailWaterMark", appConfigs.getEmailWaterMark());
        objContentValues.put("passwordWaterMark", appConfigs.getPasswordWaterMark());
        objContentValues.put("emailExample", appConfigs.getEmailExample());
        return objContentValues;
    }


    /**
     * Reads the row the cursor is currently on, so callers must position it first. Every listed
     * column must be in the projection, since each is looked up by name. Flag columns pass their
     * 0/1 ints straight to the int setters.
     */
    public static AppConfigs getAppConfigsFromCursor(Cursor cursor) {
        AppConfigs appConfigsModel = new AppConfigs();
        appConfigsModel.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        appConfigsModel.setOrgID(cursor.getString(cursor.getColumnIndex("orgID")));
        appConfigsModel.setAppLogo(cursor.getString(cursor.getColumnIndex("appLogo")));
        appConfigsModel.setOrgBrandingName(cursor.getString(cursor.getColumnIndex("appBrandingName")));
        appConfigsModel.setRestSerURL(cursor.getString(cursor.getColumnIndex("restServerDomain")));
        appConfigsModel.setSocketSerURL(cursor.getString(cursor.getColumnIndex("socketHost")));
        appConfigsModel.setFileSerURL(cursor.getString(cursor.getColumnIndex("fileHost")));
        appConfigsModel.setAppFileSerURL(cursor.getString(cursor.getColumnIndex("appFileHost")));
        appConfigsModel.setSearchDomain(cursor.getString(cursor.getColumnIndex("searchDomain")));
        appConfigsModel.setElasticSearchUrl(cursor.getString(cursor.getColumnIndex("elasticSearchUrl")));
        appConfigsModel.setIntegrationSerURL(cursor.getString(cursor.getColumnIndex("integrationDomain")));
        appConfigsModel.setPrivacyPolicyURL(cursor.getString(cursor.getColumnIndex("privacyPolicyURL")));
        appConfigsModel.setTermsOfServiceURL(cursor.getString(cursor.getColumnIndex("TermsOfServiceURL")));
        appConfigsModel.setHelpDeskURL(cursor.getString(cursor.getColumnIndex("helpCenterURL")));
        appConfigsModel.setLoadControl(cursor.getString(cursor.getColumnIndex("loadControl")));
        appConfigsModel.setLoadUrl(cursor.getString(cursor.getColumnIndex("loadUrl")));
        appConfigsModel.setDefaultOrg(cursor.getString(cursor.getColumnIndex("defaultOrg")));
        appConfigsModel.setDeviceType(cursor.getInt(cursor.getColumnIndex("deviceType")));
        appConfigsModel.setDefaultTab(cursor.getInt(cursor.getColumnIndex("defaultTab")));
        appConfigsModel.setDefaultTheme(cursor.getInt(cursor.getColumnIndex("defaultTheme")));
        appConfigsModel.setByPassLogin(cursor.getInt(cursor.getColumnIndex("byPassLogin")));
        appConfigsModel.setBaseURL(cursor.getString(cursor.getColumnIndex("baseURL")));
        appConfigsModel.setShowApps(cursor.getInt(cursor.getColumnIndex("showApps")));
        appConfigsModel.setShowTabs(cursor.getInt(cursor.getColumnIndex("showTabs")));
        appConfigsModel.setAndroidBuildVersion(cursor.getString(cursor.getColumnIndex("androidBuildVersion")));
        appConfigsModel.setAuthKey(cursor.getString(cursor.getColumnIndex("authKey")));
        appConfigsModel.setDefaultCustomApp(cursor.getInt(cursor.getColumnIndex("defCustApp")));
        appConfigsModel.setAppIntID(cursor.getString(cursor.getColumnIndex("appIntID")));
        appConfigsModel.setDefaultIntCmd(cursor.getString(cursor.getColumnIndex("defIntCmd")));
        appConfigsModel.setShowAppsTab(cursor.getInt(cursor.getColumnIndex("showAppsTab")));
        appConfigsModel.setShowRecentTab(cursor.getInt(cursor.getColumnIndex("showRecentTab")));
        appConfigsModel.setShowContactTab(cursor.getInt(cursor.getColumnIndex("showContactTab")));
        appConfigsModel.setShowFileTab(cursor.getInt(cursor.getColumnIndex("showFileTab")));
        appConfigsModel.setShowSettingsTab(cursor.getInt(cursor.getColumnIndex("showSettingTab")));
        appConfigsModel.setEmailWaterMark(cursor.getString(cursor.getColumnIndex("emailWaterMark")));
        appConfigsModel.setPasswordWaterMark(cursor.getString(cursor.getColumnIndex("passwordWaterMark")));
        appConfigsModel.setEmailExample(cursor.getString(cursor.getColumnIndex("emailExample")));

        return appConfigsModel;
    }

    /**
     * Get the AppConfigs stored in database for the given org ID
     *
     * @param context
     * @param orgID
     * @return AppConfigs
     */
    public static AppConfigs getStoredAppConfigss(Context context, String orgID) {
        // A null or empty orgID returns null without a query. Otherwise only the first matching
        // row is used, and the result is null when no row matches.
        AppConfigs appConfigsModel = null;
        if (!TextUtils.isEmpty(orgID)) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Tables.AppConfigsTable.CONTENT_URI, null, "orgID =? ", new String[]{orgID}, null);
            appConfigsModel = buildAppConfigsFromCursor(cursor);
        }
        return appConfigsModel;
    }

    public static AppConfigs getStoredAppConfigs(Context context) {
        AppConfigs appConfigsModel = null;
        ContentResolver cr = context.getContentResolver();
        // No selection, so this returns the first row in provider order, or null for an empty
        // table or a failed query.
        Cursor cursor = cr.query(Tables.AppConfigsTable.CONTENT_URI, null, null, null, null);
        appConfigsModel = buildAppConfigsFromCursor(cursor);
        return appConfigsModel;
    }

    /**
     * Owns the cursor and closes it in every case, including when reading throws. A null cursor,
     * an empty result or any read error yields null; errors are only printed.
     */
    private static AppConfigs buildAppConfigsFromCursor(Cursor cursor) {
        AppConfigs appConfigsModel = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                appConfigsModel = getAppConfigsFromCursor(cursor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appConfigsModel;
    }

    public static void addOrUpdateAppConfigItem(JSONObject rootJSON) {
        // Same as the two-argument form with isFromTemplateOrg false, so the theme comes from the
        // GWCC check or the server's DTM.
        addOrUpdateAppConfigItem(rootJSON, false);
    }

    public static void addOrUpdateAppConfigItem(JSONObject rootJSON, boolean isFromTemplateOrg) {
        try {
            // Without an orgSettings object, nothing is changed.
            JSONObject jsonObject = (JSONObject) Utility.getJsonObjectValue(rootJSON, "orgSettings");
            if (null != jsonObject) {

                // The copy is made through toString, so removing AK strips the auth key from the
                // logged text only; jsonObject still holds it for reading below.
                JSONObject loggedSettings = new JSONObject(jsonObject.toString());
                loggedSettings.remove("AK");
                LogUtility.printInfoMessage(TAG + ": API Response = " + loggedSettings.toString());

                // These casts need string values or null. A value of another type throws
                // ClassCastException, which the catch turns into a log line, and nothing is saved.
                String orgName = (String) Utility.getJsonObjectValue(jsonObject, "ON");
                String appLogo = (String) Utility.getJsonObjectValue(jsonObject, "OL");
                String baseURL = (String) Utility.getJsonObjectValue(jsonObject, "BU");
                String host = (String) Utility.getJsonObjectValue(jsonObject, "BD");
                String restSerURL = (String) Utility.getJsonObjectValue(jsonObject, "RU");
                String socketSerURL = (String) Utility.getJsonObjectValue(jsonObject, "SU");
                String fileSerURL = (String) Utility.getJsonObjectValue(jsonObject, "FU");
                String appsfileSerURL = (String) Utility.getJsonObjectValue(jsonObject, "AFU");
                String integrationSerURL = (String) Utility.getJsonObjectValue(jsonObject, "IU");
                String searchDomain = (String) Utility.getJsonObjectValue(jsonObject, "SD");
                String elasticSearchUrl = (String) Utility.getJsonObjectValue(jsonObject, "ESU");
                String privacyURL = (String) Utility.getJsonObjectValue(jsonObject, "PU");
                String termURL = (String) Utility.getJsonObjectValue(jsonObject, "TU");
                String helpDeskURL = (String) Utility.getJsonObjectValue(jsonObject, "HU");
                String loadControl = (String) Utility.getJsonObjectValue(jsonObject, "LC");
                String loadUrl = (String) Utility.getJsonObjectValue(jsonObject, "LU");
                String defaultOrg = (String) Utility.getJsonObjectValue(jsonObject, "DO");

                // DT falls back to 1 when absent. getInt throws JSONException if DT is present but
                // not convertible to an int, and that ends the whole update in the catch.
                int defaultTab = jsonObject.has("DT") ? jsonObject.getInt("DT") : 1;

                // The first matching case wins. GWCC builds always use gray. A template-org update
                // with a logged-in, existing user keeps that user's theme. Otherwise the server's
                // DTM is used. Example: with isFromTemplateOrg true and a user theme of 2, DTM is
                // ignored and 2 is kept.
                int defaultTheme = Utility.isGWCC() ? AuthenticatedUser.THEME_GRAY : (isFromTemplateOrg && AuthenticatedUser.currentUser() != null && Utility.isCurrentUserExist()) ? AuthenticatedUser.currentUser().getThemeId() : Utility.getJsonObjectIntValue(jsonObject, "DTM");
                int byPassLogin = Utility.getJsonObjectIntValue(jsonObject, "BPL");
                int deviceType = Utility.getJsonObjectIntValue(jsonObject, "DTY");
                int showTabs = Utility.getJsonObjectIntValue(jsonObject, "ST");
                int showApps = Utility.getJsonObjectIntValue(jsonObject, "SA");
                int defaultCustomApp = Utility.getJsonObjectIntValue(jsonObject, "DCA");
                String authKey = (String) Utility.getJsonObjectValue(jsonObject, "AK");
                String androidBuildVersion = (String) Utility.getJsonObjectValue(jsonObject, "ABV");
                String appIntID = (String) Utility.getJsonObjectValue(jsonObject, "AID");
                String defaultIntCmd = (String) Utility.getJsonObjectValue(jsonObject, "DIC");

                // A missing key leaves that tab flag at 1; only a key sent by the server can
                // change it.
                int showAppsTab = jsonObject.has("SAT") ? Utility.getJsonObjectIntValue(jsonObject, "SAT") : 1;
                int showRecentTab = jsonObject.has("SRT") ? Utility.getJsonObjectIntValue(jsonObject, "SRT") : 1;
                int showContactTab = jsonObject.has("SCT") ? Utility.getJsonObjectIntValue(jsonObject, "SCT") : 1;
                int showFileTab = jsonObject.has("SFT") ? Utility.getJsonObjectIntValue(jsonObject, "SFT") : 1;
                int showSettingsTab = jsonObject.has("SST") ? Utility.getJsonObjectIntValue(jsonObject, "SST") : 1;

                String emailWaterMarkAdmin = (String) Utility.getJsonObjectValue(jsonObject, "EWM");
                String passwordWaterMarkAdmin = (String) Utility.getJsonObjectValue(jsonObject, "PWM");
                String emailExample = (String) Utility.getJsonObjectValue(jsonObject, "ETE");

                AppConfigsDAO configsDaoModel = new AppConfigsDAO(App.getInstance().getApplicationContext());
                // Takes the first stored row, so the server values are laid over the existing
                // config and keep its row id and orgID, which the JSON never sets. A fresh model
                // is used only when the table is empty or unreadable.
                AppConfigs appConfigs = configsDaoModel.getStoredAppConfigs(App.getInstance().getApplicationContext());
                if (appConfigs == null) {
                    appConfigs = new AppConfigs();
                }

                appConfigs.setOrgBrandingName(orgName);
                appConfigs.setHost(host);
                appConfigs.setAppLogo(appLogo);
                appConfigs.setBaseURL(baseURL);
                appConfigs.setRestSerURL(restSerURL);
                appConfigs.setSocketSerURL(socketSerURL);
                appConfigs.setFileSerURL(fileSerURL);
                appConfigs.setAppFileSerURL(appsfileSerURL);
                appConfigs.setIntegrationSerURL(integrationSerURL);
                appConfigs.setSearchDomain(searchDomain);
                appConfigs.setElasticSearchUrl(elasticSearchUrl);
                appConfigs.setPrivacyPolicyURL(privacyURL);
                appConfigs.setTermsOfServiceURL(termURL);
                appConfigs.setHelpDeskURL(helpDeskURL);
                appConfigs.setLoadControl(loadControl);
                appConfigs.setLoadUrl(loadUrl);
                appConfigs.setDefaultTab(defaultTab);
                appConfigs.setDefaultTheme(defaultTheme);
                appConfigs.setDefaultOrg(defaultOrg);
                appConfigs.setByPassLogin(byPassLogin);
                appConfigs.setDeviceType(deviceType);
                appConfigs.setAndroidBuildVersion(androidBuildVersion);
                appConfigs.setShowTabs(showTabs);
                appConfigs.setShowApps(showApps);
                appConfigs.setAuthKey(authKey);
                appConfigs.setDefaultCustomApp(defaultCustomApp);
                appConfigs.setDefaultIntCmd(defaultIntCmd);
                appConfigs.setAppIntID(appIntID);
                appConfigs.setShowAppsTab(showAppsTab);
                appConfigs.setShowRecentTab(showRecentTab);
                appConfigs.setShowContactTab(showContactTab);
                appConfigs.setShowFileTab(showFileTab);
                appConfigs.setShowSettingsTab(showSettingsTab);
                appConfigs.setEmailWaterMark(emailWaterMarkAdmin);
                appConfigs.setPasswordWaterMark(passwordWaterMarkAdmin);
                appConfigs.setEmailExample(emailExample);
                // Persisted before AppConfigManager gets the object, and updateAppConfigURLs runs
                // only after setAppConfigs.
                appConfigs.save(App.getInstance().getApplicationContext());

                AppConfigManager.getInstance().setAppConfigs(appConfigs);
                AppConfigManager.updateAppConfigURLs();

                AuthenticatedUser authUser = AuthenticatedUser.currentUser();
                if (authUser != null) {
                    // The user's theme follows defaultTheme after ThemeUtils.getValidThemeId. In
                    // the template-org case that value is the user's own theme, so it is written
                    // back unchanged.
                    authUser.setThemeId(ThemeUtils.getValidThemeId(defaultTheme));
                    authUser.update(App.getInstance().getApplicationContext());
                }
            }
        } catch (Exception e) {
            // Only the message is logged. Steps that finished before the failure, such as the
            // save, stay in effect.
            LogUtility.printDebugMessage(TAG + " : " + e.getMessage());
        }
    }

}
