/*
 * Sends the user's notification settings. It builds one nested object with the general switch, the
 * snooze and digest values, and for each channel (desktop, push, email) an on/off flag plus a
 * targets object listing single users and groups. That object goes under "notificationSettings"
 * inside the common emit object.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.NotificationSetting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the notification settings in the shape getUserNotificationsV2 returns them.
 */
public class UpdateNotificationSettingsClientEvent extends RESTClientRequest {

    private NotificationSetting setting;

    public UpdateNotificationSettingsClientEvent(Context context, NotificationSetting setting) {
        super(context);
        this.setting = setting;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            JSONObject settings = new JSONObject();
            settings.put("notifications", setting.isNotification());
            settings.put("snooze", setting.getSnooze());
            settings.put("desktop", setting.isDesktop());
            // Each channel's targets object has the shape {"single": users array, "groups": groups
            // array}, built by targets().
            settings.put("desktopSettings", targets(setting.getDesktopSettingsUsersJSONArr(), setting.getDesktopSettingsGroupsJSONArr()));
            settings.put("push", setting.isPush());
            settings.put("pushSettings", targets(setting.getPushSettingsUsersJSONArr(), setting.getPushSettingsGroupsJSONArr()));
            settings.put("email", setting.isEmail());
            settings.put("emailSettings", targets(setting.getEmailSettingsUsersJSONArr(), setting.getEmailSettingsGroupsJSONArr()));
            settings.put("emailDigest", setting.isEmailDigest());
            settings.put("digestInterval", setting.getDigestInterval());
            settings.put("emailReply", setting.isEmailReply());
            settings.put("replyTime", setting.getReplyTime());
            // The emit object is made only after all settings are gathered, so a failure anywhere
            // above skips it too.
            object = constructEmitJSONObject(context);
            object.put("notificationSettings", settings);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any exception, none of the settings are sent; the base class's default payload is
            // used instead.
            object = super.buildPayload();
        }
        return object;
    }

    private static JSONObject targets(JSONArray users, JSONArray groups) throws Exception {
        JSONObject object = new JSONObject();
        // With org.json, putting a null array removes the key, so a missing list leaves "single"
        // or "groups" out rather than sending null.
        object.put("single", users);
        object.put("groups", groups);
        return object;
    }

    @Override
    protected String getEventName() {
        return "updateNotifications";
    }
}
