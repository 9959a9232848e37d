/*
 * Names of JavaScript functions used with web views, kept as string constants in a holder that
 * cannot be instantiated.
 */
package com.synomex.constant;

public class WebViewConstants {
    private WebViewConstants(){
    }

    public interface JavaScriptName {
        String JS_SET_FOCUS = "setFocus";
        String JS_EDIT_USER_DETAIL = "editUserDetail";
        String JS_SAVE_PROFILE_DATA = "saveProfileData";
        String JS_SET_OFFLINE_DATA = "setOfflineData";
        String JS_HANDLE_OFFLINE_DATA = "handleOfflineData";
        String JS_HANDLE_NOTIFICATION_DATA = "handleNotificationData";
        String JS_SET_PROFILE_DATA = "setProfileData";
        String JS_NATIVE_WEB_BACK_NAV = "nativeWebBackNav";
    }
}
