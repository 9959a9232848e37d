/*
 * Shows a sign-up web page in a WebView when the activity is opened by a VIEW intent, and turns
 * the page's navigation into app actions. onCreate keeps the incoming URI, marks the EULA as
 * accepted and makes sure a current user exists. setWebView then takes the page address from the
 * URI's "url" parameter, moves it to the socket host and loads it. AuthWebViewClient treats links
 * in the app scheme, or containing "success", as the end of sign-up: it opens the dashboard, or
 * asks whether to log out when someone is already signed in. A logout runs as a LogoutClientEvent
 * whose result comes back through onFinish.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synomex.constant.AppConstant;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.LogoutClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.net.MalformedURLException;
import java.net.URL;

public class WebSignupAcitvity extends Activity implements IWebSocketClientEvent {
    private static final String TAG = WebSignupAcitvity.class.getSimpleName();
    private static final String PARAM_VALIDATE_URL_KEY = "url";
    private static final String PARAM_DOMAIN = "domain";
    private static final String PARAM_EMAIL = "email";
    private static final String USER_ACTION = "synomex://user";
    private static final String APP_URL_SCHEME = "synomex";
    /**
     * Data URI of the launching VIEW intent; set only in onCreate and read once in setWebView.
     */
    private Uri mUri;
    private String mUrl = "";
    private SynomexPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_sign_up);
        pref = new SynomexPref(this);
        // Only a VIEW intent carries the URI, so any other launch finishes and returns before a
        // layout is set or setWebView can read mUri.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            mUri = getIntent().getData();
            pref.setEULA(true);
            // Check if there is any currently logged in user or not, if not then create and activate a new user
            AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
            if (currentUser == null) {
                AuthenticatedUser.createNewAndDeactivateAll();
            }
        } else {
            finish();
            return;
        }

        setContentView(R.layout.activity_web_view);
        initView();
    }

    private void initView() {
        setWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        WebView mWebView = (WebView) this.findViewById(R.id.webkitWebView1);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new AuthWebViewClient());
        // getModifiedUrl returns null when the parameter is missing or unparsable, and in that
        // case nothing is loaded.
        mUrl = mUri.getQueryParameter(PARAM_VALIDATE_URL_KEY);
        mUrl = getModifiedUrl(mUrl);
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    private String getModifiedUrl(String url) {
        String modifiedUrl = null;
        try {
            URL oldUrl = new URL(url);
            URL newUrl = new URL(AppConstant.SocketFactory.SOCKET_TO_HOST_NEW);
            modifiedUrl = oldUrl.getProtocol() + "://" + newUrl.getHost();
            // getPort is -1 when the URL names no port, so the port is appended only when it was
            // explicit.
            if (oldUrl.getPort() > 0) {
                modifiedUrl = modifiedUrl + ":" + oldUrl.getPort();
            }
            // An absent path is an empty string here, which appends nothing.
            if (oldUrl.getPath() != null) {
                modifiedUrl = modifiedUrl + oldUrl.getPath();
            }
            // getQuery is null when there is no '?', so the separator is added only when a query
            // exists.
            if (oldUrl.getQuery() != null) {
                modifiedUrl = modifiedUrl + "?" + oldUrl.getQuery();
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            // for any other errors
            e.printStackTrace();
        }
        return modifiedUrl;
    }

    /**
     * Builds the logout request with this activity as listener and the main looper set on it;
     * errors while building or firing it are logged and shown as a message.
     */
    private void triggerLogoutEvent() {
        try {
            LogoutClientEvent logoutClientEvent = new LogoutClientEvent(this);
            logoutClientEvent.setListener(this);
            logoutClientEvent.setLooper(Looper.getMainLooper());
            logoutClientEvent.fire();
        } catch (Exception ex) {
            LogUtility.printErrorMessage(WebSignupAcitvity.class.getSimpleName(), ex);
            Utility.showMessage(this, ex.getMessage());
        }
    }

    /**
     * Keeps all navigation inside this WebView and maps sign-up completion addresses to app
     * actions.
     */
    class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Always returns true, so the WebView never navigates by itself; there are three cases:
         * app-scheme URLs, other URLs containing "success", and everything else, which is loaded
         * explicitly.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtility.printInfoMessage(TAG + ":: URL =" + url);
            Uri uri = Uri.parse(url);
            //Check if the URL intended to perform some Action.
            if (url.startsWith(APP_URL_SCHEME)) {
                //Hide the signup background.
                view.loadUrl("javascript:(function(){$('.signup_bg').hide()})();");
                if (url.contains(USER_ACTION)) {
                    String domain = uri.getQueryParameter(PARAM_DOMAIN);
                    String email = uri.getQueryParameter(PARAM_EMAIL);
                    Utility.showMessage(getApplicationContext(), getString(R.string.msg_signup_completed));
                    //current user
                    final AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                    //no user has signed in yet
                    if (authenticatedUser.getAuthenticationDate() == 0L) {
                        // The email from the callback is stored only on this first sign-in path,
                        // before the dashboard opens and this screen closes.
                        authenticatedUser.saveEmail(email);
                        DashboardActivity.launchDashboardActivity(WebSignupAcitvity.this);
                        finish();
                    } else {
                        // The first listener starts a logout, and the dashboard then opens from
                        // onFinish once it succeeds; the second listener just closes this screen.
                        Utility.showAlertMessageDialog(WebSignupAcitvity.this, String.format(getApplication().getString(R.string.msg_logged_in_logout), authenticatedUser.getName()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                triggerLogoutEvent();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebSignupAcitvity.this.finish();
                                dialog.dismiss();
                            }
                        });
                    }
                }
            } else if (url.contains("success")) {
                // Same completion handling as the app-scheme branch, except that no email is read
                // or saved.
                Utility.showMessage(getApplicationContext(), getString(R.string.msg_signup_completed));
                //current user
                final AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                //no user has signed in yet
                if (authenticatedUser.getAuthenticationDate() == 0L) {
                    DashboardActivity.launchDashboardActivity(WebSignupAcitvity.this);
                    finish();
                } else {
                    Utility.showAlertMessageDialog(WebSignupAcitvity.this, String.format(getApplication().getString(R.string.msg_logged_in_logout), authenticatedUser.getName()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            triggerLogoutEvent();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WebSignupAcitvity.this.finish();
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //Hide the signup background.
            if (url.startsWith(APP_URL_SCHEME)) {
                // Repeats the background hiding once an app-scheme page has finished loading.
                view.loadUrl("javascript:(function(){$('.signup_bg').hide()})();");
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The proceed-or-cancel decision is left to the dialog helper, which receives the
            // handler.
            LogUtility.printErrorMessage(TAG + "::onReceivedSslError : ERROR = " + error);
            Utility.showAlertDialogOnReceiveError(WebSignupAcitvity.this, handler);
        }

    }

    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        // Results that arrive after the activity is no longer live are dropped without touching
        // the UI.
        if(!Utility.isActivityLive(this)){
            LogUtility.printDebugMessage(TAG+" : onFinish UI is not live");
            return;
        }
        if (error != null) {
            Utility.showMessage(this, error.getMsg());
        } else {
            // Only a successful logout with a non-null process is acted on: auth data is reset,
            // the dashboard opened and this screen closed; other events do nothing.
            if (process != null && socketClientEvent instanceof LogoutClientEvent) {
                AuthenticatedUser.resetAuthData();
                Utility.showMessage(getApplicationContext(), R.string.user_logout_successfully);
                DashboardActivity.launchDashboardActivity(WebSignupAcitvity.this);
                finish();
            }
        }
    }
}
