package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.synomex.constant.AppConstant;
import com.synomex.constant.WebViewConstants;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.UserInfo;
import com.synomex.synchronizer.GetAuthTokenSecretKeyV2ClientEvent;
import com.synomex.synchronizer.SetAppsTokenClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Hosts the web apps: integration and toolbar-menu pages, local HTML bundles of the sandbox HTML
 * folder, map-app pages, push-notification pages and the contact profile page. Data the page needs
 * is handed to its JavaScript functions (WebViewConstants.JavaScriptName) once it has loaded.
 */
public class WebAppActivity extends WebActivity {

    private static final String EXTRA_CALLER_CLASS = "extra_caller_class";
    private static final String EXTRA_CALLER_EXTRAS = "extra_caller_extras";
    private static final String PROFILE_PAGE = "profile.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(AppConstant.EXTRA_IS_HIDE_MOBILE_HEADER, false)) {
            toolbar.setVisibility(View.GONE);
        }
        String integrationId = getIntent().getStringExtra(AppConstant.EXTRA_INTEGRATION_ID);
        if (!TextUtils.isEmpty(integrationId)) {
            fetchAppsToken(integrationId, getIntent().getStringExtra(AppConstant.EXTRA_APP_COMMAND));
        }
    }

    /**
     * The app's token and secret key for the command (getAuthTokenSecretKeyV2, read as the tK and
     * sK that GetAppFileDetailsClientEvent sends) become the integration's apps token on the
     * server (setAppsToken).
     */
    private void fetchAppsToken(final String integrationId, String command) {
        GetAuthTokenSecretKeyV2ClientEvent tokenEvent = new GetAuthTokenSecretKeyV2ClientEvent(this, integrationId, command);
        tokenEvent.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                if (process instanceof JSONObject) {
                    JSONObject reply = (JSONObject) process;
                    SetAppsTokenClientEvent setAppsTokenEvent = new SetAppsTokenClientEvent(WebAppActivity.this, integrationId,
                            reply.optString("tK"), reply.optString("sK"));
                    setAppsTokenEvent.setListener(new IWebSocketClientEvent() {
                        @Override
                        public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                        }
                    });
                    setAppsTokenEvent.fire();
                }
            }
        });
        tokenEvent.fire();
    }

    /**
     * The web URL, else the local page of that name, else the app URL.
     */
    @Override
    protected String getUrlToLoad() {
        Intent intent = getIntent();
        String url = intent.getStringExtra(AppConstant.EXTRA_WEB_URL);
        if (TextUtils.isEmpty(url)) {
            url = getLocalPageUrl(intent.getStringExtra(AppConstant.EXTRA_LOCAL_URL));
        }
        if (TextUtils.isEmpty(url)) {
            url = intent.getStringExtra(AppConstant.EXTRA_APP_URL);
        }
        return url;
    }

    /**
     * Pages are read from the sandbox HTML folder (filled from assets/webapp at start), else from
     * the assets themselves.
     */
    private static String getLocalPageUrl(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(Utility.getHtmlDirFromSandbox(), fileName);
        return file.exists() ? Uri.fromFile(file).toString() : "file:///android_asset/webapp/" + fileName;
    }

    @Override
    protected void onPageFinished(String url) {
        String notificationData = getIntent().getStringExtra(AppConstant.EXTRA_NOTIFICATION_DATA);
        if (!TextUtils.isEmpty(notificationData)) {
            callJavaScript(WebViewConstants.JavaScriptName.JS_HANDLE_NOTIFICATION_DATA, notificationData);
        }
        UserInfo contact = getIntent().getParcelableExtra(AppConstant.EXTRA_USER_DETAILS);
        if (contact != null) {
            try {
                JSONObject profile = new JSONObject();
                profile.put("userId", contact.getUserId());
                profile.put("name", contact.getName());
                profile.put("email", contact.getEmailAddress());
                profile.put("phone", contact.getPhoneNumber());
                profile.put("status", contact.getStatus());
                profile.put("profileThumbURL", contact.getProfileThumbURL());
                callJavaScript(WebViewConstants.JavaScriptName.JS_SET_PROFILE_DATA, profile.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Calls function(json) if the page defines it.
     */
    private void callJavaScript(String function, String json) {
        webView.loadUrl("javascript:if(window." + function + "){" + function + "(" + json + ");}");
    }

    /**
     * Back goes to the page's nativeWebBackNav where the page defines it, else as in WebActivity.
     */
    @Override
    public void onBackPressed() {
        String function = WebViewConstants.JavaScriptName.JS_NATIVE_WEB_BACK_NAV;
        webView.evaluateJavascript("(function(){if(window." + function + "){" + function + "();return true;}return false;})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String handled) {
                        if (!"true".equals(handled)) {
                            WebAppActivity.super.onBackPressed();
                        }
                    }
                });
    }

    /**
     * A screen that handed over to this one (loadWebPageForURLLocal) comes back when it closes.
     */
    @Override
    public void finish() {
        String callerClass = getIntent().getStringExtra(EXTRA_CALLER_CLASS);
        if (callerClass != null) {
            try {
                Intent caller = new Intent(this, Class.forName(callerClass));
                Bundle extras = getIntent().getBundleExtra(EXTRA_CALLER_EXTRAS);
                startActivity(extras == null ? caller : caller.putExtras(extras));
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        super.finish();
    }

    private static Intent buildIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra(AppConstant.EXTRA_WEB_URL, url);
        intent.putExtra(AppConstant.EXTRA_SCREEN_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void loadWebPageForURL(Context context, String url) {
        context.startActivity(buildIntent(context, url, null));
    }

    public static void loadWebPageForURL(Context context, String url, String integrationId, String title) {
        context.startActivity(buildIntent(context, url, title).putExtra(AppConstant.EXTRA_INTEGRATION_ID, integrationId));
    }

    public static void loadWebPageForURL(Context context, String url, String integrationId, String title, String command,
                                         boolean isAppCommand, boolean hideMobileHeader) {
        loadWebPageForURL(context, url, integrationId, title, command, isAppCommand, false, hideMobileHeader);
    }

    public static void loadWebPageForURL(Context context, String url, String integrationId, String title, String command,
                                         boolean isAppCommand, boolean isLFC, boolean hideMobileHeader) {
        Intent intent = buildIntent(context, url, title);
        intent.putExtra(AppConstant.EXTRA_IS_HIDE_MOBILE_HEADER, hideMobileHeader);
        intent.putExtra(AppConstant.EXTRA_INTEGRATION_ID, integrationId);
        intent.putExtra(AppConstant.EXTRA_APP_COMMAND, isAppCommand ? command : null);
        context.startActivity(intent);
    }

    /**
     * A map-app page from a chat message: url, else the local page localUrl, else appUrl; the
     * integration's token is fetched for the view command viewCommandCode.
     */
    public static void loadWebPageForURL(Context context, String url, String localUrl, String appUrl, String headerLabel,
                                         String messageId, String integrationId, String viewCommandCode) {
        Intent intent = buildIntent(context, url, headerLabel);
        intent.putExtra(AppConstant.EXTRA_LOCAL_URL, localUrl);
        intent.putExtra(AppConstant.EXTRA_APP_URL, appUrl);
        intent.putExtra(AppConstant.EXTRA_INTEGRATION_ID, integrationId);
        intent.putExtra(AppConstant.EXTRA_APP_COMMAND, viewCommandCode);
        context.startActivity(intent);
    }

    /**
     * A page of the sandbox HTML folder; callerClass (or null) opens again when the page closes.
     */
    public static void loadWebPageForURLLocal(Activity activity, String htmlFileName, boolean loadDirectly,
                                              boolean hideMobileHeader, Class<?> callerClass) {
        Intent intent = buildIntent(activity, null, null);
        intent.putExtra(AppConstant.EXTRA_LOCAL_URL, htmlFileName);
        intent.putExtra(AppConstant.EXTRA_IS_HIDE_MOBILE_HEADER, hideMobileHeader);
        if (callerClass != null) {
            intent.putExtra(EXTRA_CALLER_CLASS, callerClass.getName());
            // the caller comes back as it was opened (the sign-in screen in its own mode)
            intent.putExtra(EXTRA_CALLER_EXTRAS, activity.getIntent().getExtras());
        }
        activity.startActivity(intent);
    }

    /**
     * The contact's profile page, filled through the page's setProfileData.
     */
    public static void loadWebPageForURLProfileViewGWCC(Activity activity, String title, UserInfo contact,
                                                        boolean canViewShareControls, boolean canViewRateControls) {
        Intent intent = buildIntent(activity, null, title);
        intent.putExtra(AppConstant.EXTRA_LOCAL_URL, PROFILE_PAGE);
        intent.putExtra(AppConstant.EXTRA_USER_DETAILS, contact);
        activity.startActivity(intent);
    }

    /**
     * The intent of a push notification's page; the notification JSON goes to the page's
     * handleNotificationData.
     */
    public static Intent addExtraParamsForNotification(Context context, String url, String categoryItemId, String categoryName,
                                                       String categoryIconHref, boolean canViewShareControls,
                                                       boolean canViewRateControls, boolean isFavorite, String notificationData) {
        Intent intent = buildIntent(context, url, categoryName);
        intent.putExtra(AppConstant.EXTRA_NOTIFICATION_DATA, notificationData);
        return intent;
    }
}
