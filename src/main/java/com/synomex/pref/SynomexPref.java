/*
 * Persists app settings, session values and sync timestamps in one private SharedPreferences file,
 * with a getter and setter for each value. Most keys are string resources looked up through the
 * stored Context on every call, a few are constants or literals, and some are built at runtime
 * from the signed-in user's id or from caller input. Each getter holds the instance's read lock
 * around a single lookup and returns a default when the key is absent. Each setter holds the write
 * lock while it commits the change synchronously. Generic getValue, setValue, setBooleanValue and
 * isBooleanValue read and write arbitrary keys in the same file, and clearAllPref wipes all of it.
 */
package com.synomex.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Every instance opens the same file by name, so separate instances see the same stored data even
 * though each one has its own lock.
 */
public class SynomexPref {


    /**
     * Kept so that key names can be resolved with getString on every call, rather than being
     * cached as fields.
     */
    private Context context;
    /**
     * A read lock can be held by many readers at once, while the write lock is exclusive. This
     * lock belongs to the instance, so it orders reads and writes only among callers that share
     * the same SynomexPref object.
     */
    private ReentrantReadWriteLock reentrantReadWriteLock;
    /**
     * Opened once in the constructor, and every read and write in this class goes through this
     * handle.
     */
    private SharedPreferences preferences;

    /**
     * Key names fixed in code rather than looked up from string resources, used by the push
     * identifier date, current organisation and last sync date accessors.
     */
    private static final String PUSH_IDENTIFIER_DATE = "pushIdentifierDate";

    private static final String CURRENT_ORG = "currentOrg";

    private static final String LAST_SYNC_JARVIS_API_DATE = "lastSyncJarvisApiDate";

    public SynomexPref(Context context) {
        this.context = context;
        this.reentrantReadWriteLock = new ReentrantReadWriteLock();
        // MODE_PRIVATE keeps the file to this app. Android hands back the same SharedPreferences
        // object for the same name within a process, so data written through one SynomexPref is
        // visible through another.
        preferences = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }


    public String getUserId() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns an empty string, not null, when no user id has been stored.
        String userId = preferences.getString(context.getString(R.string.user_id_pref_key), "");
        readLock.unlock();
        return userId;
    }

    public void setUserId(String userId) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // commit() writes to storage synchronously and returns only after it finishes, so the
        // write lock is held for the whole disk write; its boolean result is not checked.
        preferences.edit().putString(context.getString(R.string.user_id_pref_key), userId).commit();
        writeLock.unlock();
    }

    public boolean hasAlreadyVisitedIntegration() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The key is a literal string rather than a resource, and the flag reads false until
        // something sets it.
        boolean visitedIntegration = preferences.getBoolean("hasAlreadyVisitedIntegrations", false);
        readLock.unlock();
        return visitedIntegration;
    }

    public void setAlreadyVisitedIntegrations(boolean value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putBoolean("hasAlreadyVisitedIntegrations", value).commit();
        writeLock.unlock();
    }

    public boolean hasAlreadyVisitedInviteTeam() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The key is the signed-in user's id itself, so each user who signs in on the device gets
        // a separate flag. AuthenticatedUser.currentUser() must return a user here, because
        // getUserId is called on its result directly.
        boolean visitedInviteTeam = preferences.getBoolean(AuthenticatedUser.currentUser().getUserId(), false);
        readLock.unlock();
        return visitedInviteTeam;
    }

    public void setAlreadyVisitedInviteTeam(boolean value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // Writes under the same per-user key that hasAlreadyVisitedInviteTeam reads, so a value
        // set for one user is not seen after a different user becomes current.
        preferences.edit().putBoolean(AuthenticatedUser.currentUser().getUserId(), value).commit();
        writeLock.unlock();
    }

    public String getLastLoggedInUserId() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Stored under its own key, separate from getUserId, so the two can hold different ids;
        // empty string until set.
        String userId = preferences.getString(context.getString(R.string.last_logged_in_user_id_pref_key), "");
        readLock.unlock();
        return userId;
    }

    public void setLastLoggedInUserId(String userId) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.last_logged_in_user_id_pref_key), userId).commit();
        writeLock.unlock();
    }

    public String getToken() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns an empty string when no token has been saved.
        String token = preferences.getString(context.getString(R.string.user_token_pref_key), "");
        readLock.unlock();
        return token;
    }

    public void setToken(String token) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.user_token_pref_key), token).commit();
        writeLock.unlock();
    }

    public String getSocketSessionId() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The local is named token, but the value comes from the socket session id key, separate
        // from the key read by getToken.
        String token = preferences.getString(context.getString(R.string.socket_session_id_pref_key), "");
        readLock.unlock();
        return token;
    }

    public void setSocketSessionId(String token) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.socket_session_id_pref_key), token).commit();
        writeLock.unlock();
    }

    public long getLastPushSyncDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Defaults to 0, unlike the integration, emoji and recent chat sync dates, which default
        // to -1. A stored 0 and a missing value therefore read back the same.
        long lastPushSyncDate = preferences.getLong(context.getString(R.string.last_push_sync_date_pref_key), 0);
        readLock.unlock();
        return lastPushSyncDate;
    }

    public void setLastPushSyncDate(long lastPushSyncDate) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putLong(context.getString(R.string.last_push_sync_date_pref_key), lastPushSyncDate).commit();
        writeLock.unlock();
    }

    public String getAuthUserDesignation() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        String designation = preferences.getString(context.getString(R.string.auth_user_designation_pref_key), "");
        readLock.unlock();
        return designation;
    }

    public void setAuthUserDesignation(String designation) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.auth_user_designation_pref_key), designation).commit();
        writeLock.unlock();
    }

    public long getLastIntegrationSyncDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Yields -1 until setLastIntegrationSyncDate has stored a value under the same resource
        // key.
        long getLastIntegrationCommandDate = preferences.getLong(context.getString(R.string.last_integration_command_sync_date_pref_key), -1);
        readLock.unlock();
        return getLastIntegrationCommandDate;
    }

    public void setLastIntegrationSyncDate(long syncDate) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putLong(context.getString(R.string.last_integration_command_sync_date_pref_key), syncDate).commit();
        writeLock.unlock();
    }

    public long getLastEmojiIconSyncDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Also -1 when nothing has been stored, so callers can test for that value to detect a
        // first sync.
        long getLastEmojiIconSyncDate = preferences.getLong(context.getString(R.string.last_emoji_icon_sync_date_pref_key), -1);
        readLock.unlock();
        return getLastEmojiIconSyncDate;
    }

    public void setLastEmojiIconSyncDate(long syncDate) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putLong(context.getString(R.string.last_emoji_icon_sync_date_pref_key), syncDate).commit();
        writeLock.unlock();
    }

    public String getSecurityAuthToken() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Reads the user_perm_auth_token key, which is distinct from the key behind getToken;
        // empty string until set.
        String userPermAuthToken = preferences.getString(context.getString(R.string.user_perm_auth_token_pref_key), "");
        readLock.unlock();
        return userPermAuthToken;
    }

    public void setSecurityAuthToken(String getUserPermAuthToken) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.user_perm_auth_token_pref_key), getUserPermAuthToken).commit();
        writeLock.unlock();
    }

    public String getUserMobileNumber() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        String userMobileNumber = preferences.getString(context.getString(R.string.user_mobile_number), "");
        readLock.unlock();
        return userMobileNumber;
    }

    public void setUserMobileNumber(String userMobileNumber) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.user_mobile_number), userMobileNumber).commit();
        writeLock.unlock();
    }

    public String getCountryName() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The local and parameter names say country code, but the value read and written here is
        // the one under the country name key.
        String countryCode = preferences.getString(context.getString(R.string.country_name_pref_key), "");
        readLock.unlock();
        return countryCode;
    }

    public void setCountryName(String countryCode) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.country_name_pref_key), countryCode).commit();
        writeLock.unlock();
    }

    public String getGroupUpdatesSinceDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The value is kept as a string, and the default is the text "-1", not a number, so
        // callers must compare or parse it as text.
        String getGroupUpdatesSinceDate = preferences.getString(context.getString(R.string.get_group_update_since_date_pref_key), "-1");
        readLock.unlock();
        return getGroupUpdatesSinceDate;
    }

    public void setGroupUpdatesSinceDate(String getGroupUpdatesSinceDate) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.get_group_update_since_date_pref_key), getGroupUpdatesSinceDate).commit();
        writeLock.unlock();
    }

    public void setLastSelectedTab(int pos) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // Stores a tab position as an int; getLastSelectedTab returns 0 when none has been saved.
        preferences.edit().putInt(context.getString(R.string.last_selected_tab_pref_key), pos).commit();
        writeLock.unlock();
    }

    public int getLastSelectedTab() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        int lastSelTabPosition = preferences.getInt(context.getString(R.string.last_selected_tab_pref_key), 0);
        readLock.unlock();
        return lastSelTabPosition;
    }

    public void setEmailPassword(String email, String scheme, String password) {
        // The key is the email and scheme joined with no separator: for example, email "x" and
        // scheme "imap" give the key "ximap". The entry sits in the same file as every other
        // setting.
        String key = email + scheme;
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(key, password).commit();
        writeLock.unlock();
    }

    public String getEmailPassword(String email, String scheme) {
        // The key must be built exactly as in setEmailPassword to find the stored entry; returns
        // an empty string when nothing is stored for the pair.
        String key = email + scheme;
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        String password = preferences.getString(key, "");
        readLock.unlock();
        return password;
    }


    public void setCurrentOrg(String currentOrg) {
        // Any value that Utility.isEmpty reports as empty is stored as an empty string, the same
        // default that getCurrentOrg returns for a missing key.
        if (Utility.isEmpty(currentOrg))
            currentOrg = "";
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(CURRENT_ORG, currentOrg).commit();
        writeLock.unlock();
    }

    public String getCurrentOrg() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns an empty string both when nothing was stored and when setCurrentOrg was passed
        // an empty value.
        String currentorg = preferences.getString(CURRENT_ORG, "");
        readLock.unlock();
        return currentorg;
    }




    public void clearAllPref() {
        // Removes every entry in the file, including the per-user invite flags, the email and
        // scheme entries and keys written through setValue or setBooleanValue. Afterwards each
        // getter returns its default.
        preferences.edit().clear().commit();
    }



    public Date getPushIdentifierDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // An empty string means no date is stored, and parsing is skipped.
        String pushIdentifierDate = preferences.getString(PUSH_IDENTIFIER_DATE, "");
        try {
            if (!Utility.isEmpty(pushIdentifierDate)) {
                // The pattern quotes Z, so it is matched as a literal character and no zone offset
                // is parsed. Both this method and setPushIdentifierDate use the device's default
                // time zone, so the two agree with each other. The pattern must stay identical to
                // the one in the setter.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // Returning from inside try still runs the finally block, so the read lock is
                // released on this path as well.
                return dateFormat.parse(pushIdentifierDate);
            }
        } catch (Exception e) {
            // Reached when the stored text does not match the pattern; the method then falls
            // through and returns null.
            LogUtility.printErrorMessage("SecureChatPref", e);
        } finally {
            readLock.unlock();
        }
        // Reached when the stored string is empty or could not be parsed.
        return null;
    }

    public void setPushIdentifierDate(Date pushIdentifierDate) {
        // A null date is saved as an empty string, which getPushIdentifierDate reads back as null.
        String strDate = "";
        if (pushIdentifierDate != null) {
            // A new SimpleDateFormat is made on each call, so no formatter instance is shared
            // between threads. Formatting happens before the lock is taken, so the write lock
            // covers only the commit.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            strDate = dateFormat.format(pushIdentifierDate);
        }
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(PUSH_IDENTIFIER_DATE, strDate).commit();
        writeLock.unlock();
    }

    public boolean isAcceptedEULA() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // False until setEULA stores true.
        boolean token = preferences.getBoolean(context.getString(R.string.eula_pref_key), false);
        readLock.unlock();
        return token;
    }

    public void setEULA(boolean value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putBoolean(context.getString(R.string.eula_pref_key), value).commit();
        writeLock.unlock();
    }

    public void setNotificaionSoundPref(boolean value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putBoolean(context.getString(R.string.notification_pref_key), value).commit();
        writeLock.unlock();
    }

    public boolean isNotificationSoundEnabled() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Defaults to true, so sound counts as enabled until it is switched off. This is the only
        // boolean getter in the class whose default is true.
        boolean token = preferences.getBoolean(context.getString(R.string.notification_pref_key), true);
        readLock.unlock();
        return token;
    }

    public void setLastSyncRecentChatDate(long value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putLong(context.getString(R.string.last_sync_recent_chat_pref_key), value).commit();
        writeLock.unlock();
    }

    public long getLastSyncRecenttChatDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns -1 until setLastSyncRecentChatDate has stored a value under the same resource
        // key.
        long getLastSyncRecentChatDate = preferences.getLong(context.getString(R.string.last_sync_recent_chat_pref_key), -1);
        readLock.unlock();
        return getLastSyncRecentChatDate;
    }



    public String getJarvisUserId() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Empty string until setJarvisUserId stores a value.
        String jarvisUserId = preferences.getString(context.getString(R.string.jarvis_user_id_pref_key), "");
        readLock.unlock();
        return jarvisUserId;
    }

    public void setJarvisUserId(String jarvisUserId) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.jarvis_user_id_pref_key), jarvisUserId).commit();
        writeLock.unlock();
    }


    public void setLastSyncJarvisApiDate(long value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // Uses the LAST_SYNC_JARVIS_API_DATE constant rather than a resource key, the same key its
        // getter reads.
        preferences.edit().putLong(LAST_SYNC_JARVIS_API_DATE, value).commit();
        writeLock.unlock();
    }

    public long getLastSyncJarvisApiDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns -1 until the first Jarvis API sync date is saved.
        long getLastSyncJarvisApiDate = preferences.getLong(LAST_SYNC_JARVIS_API_DATE, -1);
        readLock.unlock();
        return getLastSyncJarvisApiDate;
    }

    public void setOnboarding(boolean onboarding) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putBoolean(context.getString(R.string.onboarding_pref_key), onboarding).commit();
        writeLock.unlock();
    }

    public boolean isOnboarding() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // False until setOnboarding stores true.
        boolean isOnboarding = preferences.getBoolean(context.getString(R.string.onboarding_pref_key), false);
        readLock.unlock();
        return isOnboarding;
    }



    public boolean isDefaultPasswordChanged() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // The default of false means the default password counts as unchanged until
        // setDefaultPasswordChanged stores true.
        boolean isDefaultPasswordChanged = preferences.getBoolean(context.getString(R.string.default_password_status_pref_key), false);
        readLock.unlock();
        return isDefaultPasswordChanged;
    }

    public void setDefaultPasswordChanged(boolean isOnboarding) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // The parameter is named isOnboarding, but the value goes to the default password status
        // key that isDefaultPasswordChanged reads, not to the onboarding key.
        preferences.edit().putBoolean(context.getString(R.string.default_password_status_pref_key), isOnboarding).commit();
        writeLock.unlock();
    }




    public String getSecretKey() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns an empty string when nothing has been stored under the secret key resource.
        String secretKey = preferences.getString(context.getString(R.string.secret_pref_key), "");
        readLock.unlock();
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.secret_pref_key), secretKey).commit();
        writeLock.unlock();
    }



    public String getIp() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Empty string until setIp stores a value.
        String publicIp = preferences.getString(context.getString(R.string.public_ip_pref_key), "");
        readLock.unlock();
        return publicIp;
    }

    public void setIp(String publicIp) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.public_ip_pref_key), publicIp).commit();
        writeLock.unlock();
    }
    public long getUpgradeAppDate() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Defaults to 0 when no upgrade date has been saved.
        long upgradeAppDate = preferences.getLong(context.getString(R.string.upgrade_app_pref_key), 0);
        readLock.unlock();
        return upgradeAppDate;
    }

    public void setUpgradeAppDate(long upgradeAppDate) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putLong(context.getString(R.string.upgrade_app_pref_key), upgradeAppDate).commit();
        writeLock.unlock();
    }


    public String getUserFieldTagId() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Empty string until setUserFieldTagId stores a value.
        String getUserFieldTagId = preferences.getString(context.getString(R.string.user_field_tag_id_pref_key), "");
        readLock.unlock();
        return getUserFieldTagId;
    }

    public void setUserFieldTagId(String getUserFieldTagId) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString(context.getString(R.string.user_field_tag_id_pref_key), getUserFieldTagId).commit();
        writeLock.unlock();
    }


    public String getValue(String key) {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Unlike the typed getters, this returns null rather than an empty string when the key is
        // missing, so callers must check for null. As with any SharedPreferences getString, a key
        // holding a non-string value throws ClassCastException.
        String value = preferences.getString(key, null);
        readLock.unlock();
        return value;
    }


    public void setValue(String key, String value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // Writes under the caller's key in the same file as every named setting, so a key equal to
        // one used elsewhere in this class replaces that value.
        preferences.edit().putString(key, value).commit();
        writeLock.unlock();
    }

    public void setUpgradeValue(boolean isUpgrade) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // isUpgrade is a literal key, separate from the upgrade_app resource key used by the
        // upgrade date accessors.
        preferences.edit().putBoolean("isUpgrade", isUpgrade).commit();
        writeLock.unlock();
    }

    public boolean isUpgradeValue() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        boolean isUpgrade = preferences.getBoolean("isUpgrade",false);
        readLock.unlock();
        return isUpgrade;
    }

    public void setBooleanValue(String key, boolean value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        // Any caller-supplied key is accepted; isBooleanValue reads it back with the same key.
        preferences.edit().putBoolean(key, value).commit();
        writeLock.unlock();
    }

    public boolean isBooleanValue(String key) {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Returns false for a key that has never been written.
        boolean isValue = preferences.getBoolean(key, false);
        readLock.unlock();
        return isValue;
    }
    public String getAppForceUpgradeVersionName() {
        ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        // Literal key; empty string until setAppForceUpgradeVersionName stores a version name.
        String appForceVersionName = preferences.getString("appForceVersionName", "");
        readLock.unlock();
        return appForceVersionName;
    }

    public void setAppForceUpgradeVersionName(String value) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        preferences.edit().putString("appForceVersionName", value).commit();
        writeLock.unlock();
    }
}
