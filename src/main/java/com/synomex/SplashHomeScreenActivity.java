/*
 * Starts the app from a splash screen: a signed-in user sees it for three seconds before the web
 * view opens, while anyone else is logged in first. onResume picks the path from the stored user
 * id. The login path runs in this order: actionLogin checks the network and looks up the public
 * IP, then callLoginApi sends the login request, then onFinish stores a fixed integration and its
 * command. After that, launchWebAppActivity opens a local HTML page, or an empty path when the
 * page file is absent. Every failure shows a retry dialog that starts actionLogin again.
 */
package com.synomex;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.synomex.constant.DefaultLoginDetails;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.IntegrationDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.gcm.GCMManager;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.dto.Integration;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.io.File;

import org.json.JSONObject;

public class SplashHomeScreenActivity extends BaseCompatActivity implements IWebSocketClientEvent {

    /**
     * Holds the delayed launch task so that onPause can remove it from the view queue. It is
     * assigned only on the signed-in path.
     */
    private Runnable mLaunchRunnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestFeature has to run before any content is set, so it comes before super.onCreate
        // and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_home_screen_layout);
        ((TextView) findViewById(R.id.tvHokuCampus)).setTypeface(TypefaceUtils.getRobotoCondensedLightTypeface(this));
        ((TextView) findViewById(R.id.tvStayUpdated)).setTypeface(TypefaceUtils.getRobotoCondensedLightTypeface(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
        // An empty user id means no session is stored, so the user has to log in before anything
        // is launched.
        if (Utility.isEmpty(pref.getUserId())) {
            actionLogin();
        } else {
            // Sync starts at once, and the web view opens 3000 ms later. Leaving the screen
            // earlier cancels the launch in onPause, and the next onResume posts it again.
            App.startSync();
            findViewById(R.id.splash_iv).postDelayed(mLaunchRunnable = new Runnable() {
                @Override
                public void run() {

                    launchWebAppActivity(SplashHomeScreenActivity.this);
                    overridePendingTransition(0, 0);
                    // Finishing the splash screen keeps it out of the back stack behind the web
                    // view.
                    finish();
                }
            }, 3000);
        }
    }

    @Override
    protected void onPause() {
        // Removes a pending launch so that a paused or closing screen cannot open the web view
        // later.
        findViewById(R.id.splash_iv).removeCallbacks(mLaunchRunnable);
        super.onPause();
    }

    /**
     * Starts login by checking connectivity first. With no network it shows a retry dialog whose
     * button calls this method again, and that repeats until a network is present.
     */
    private void actionLogin() {
        try {
            if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
                Utility.showAlertMessage(this, R.string.network_connection_not_available, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actionLogin();
                        dialog.dismiss();
                    }
                });
            } else {
                // The public IP lookup reports back through a callback. Both outcomes are moved
                // onto the UI thread with runOnUiThread, because they show a dialog or start the
                // login request. If the callback carries neither an error nor a result, nothing
                // follows.
                Utility.getPublicIp(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                        if (error != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Utility.showAlertMessage(SplashHomeScreenActivity.this, R.string.err_occurred_msg, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            actionLogin();
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });

                        } else if (process != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callLoginApi();
                                }
                            });
                        }
                    }
                });

            }
        } catch (Exception e) {
            // A thrown exception is logged and its message is shown, but no retry is offered here.
            LogUtility.printErrorMessage(SplashHomeScreenActivity.class.getSimpleName(), e);
            Utility.showMessage(SplashHomeScreenActivity.this, e.getMessage());
        }
    }

    /**
     * Builds and fires the login request. The result arrives in this activity's onFinish because
     * the activity registers itself as the listener.
     */
    private void callLoginApi() {
        try {
            // As DashboardActivity does: the login request is built from an AuthenticatedUser row.
            if (AuthenticatedUser.currentUser() == null) {
                AuthenticatedUser.createNewAndDeactivateAll();
            }
            // The credentials and domain are fixed values, and the access token is the auth key
            // from the app configuration.
            LoginClientEvent loginClientEvent = new LoginClientEvent(App.getInstance().getApplicationContext(),
                    "demo.user@mail.example", "YOUR_PASSWORD_HERE");
            loginClientEvent.setDomain("demodomain");
            loginClientEvent.setAccessToken(AppConfigManager.getAppConfig().getAuthKey());
            loginClientEvent.setListener(this);
            loginClientEvent.setLooper(Looper.getMainLooper());
            loginClientEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the query string for the web page. The default is "queryMode=mylist", and a stored
     * command with a non-empty query mode replaces it. For example, a stored mode "a=b" makes the
     * result "a=b".
     */
    public static String getQueryMode(Context context) {
        String queryParams = "queryMode=mylist";
        IntegrationCommand integrationCommand = IntegrationCommandDAO.getIntegrationCommand(context,
                "58aec0e5df0a79373b59c535",
                "News Bytes");
        if (integrationCommand != null && !TextUtils.isEmpty(integrationCommand.getQueryMode())) {
            queryParams = integrationCommand.getQueryMode();
        }
        return queryParams;
    }

    /**
     * Opens the web view on the local HTML file from the sandbox directory, with the query mode
     * appended after "?". Any exception is printed and the method returns without launching.
     */
    public static void launchWebAppActivity(Context context) {
        try {
            String redirectHtmlPath = "";
            File htmlFile = new File(Utility.getHtmlDirFromSandbox() +
                    File.separator + DefaultLoginDetails.UserInfo.FILENAME_OR_URL);
            // When the file is missing, redirectHtmlPath stays empty and the web view is still
            // started.
            if (htmlFile != null && htmlFile.exists()) {
                redirectHtmlPath = Uri.fromFile(htmlFile).toString() + "?" + getQueryMode(context);
            }
            String integrationCommandNewsBytes = "/news_bytes";
            String integrationIDNewsBytes = "58aec0e5df0a79373b59c535";
            // Dropping the leading slash turns "/news_bytes" into "news_bytes" for the namespace
            // argument.
            String namespace = integrationCommandNewsBytes.substring(1);
            WebAppActivity.loadWebPageForURL(context,
                    redirectHtmlPath,
                    integrationIDNewsBytes,
                    "News Bytes",
                    namespace,
                    true,
                    true,
                    true
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the login result. On error it offers a retry through actionLogin. On success it
     * stores the default integration, sends the registration id, and then opens the web view and
     * finishes.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        if (error != null) {
            Utility.showAlertMessage(this, R.string.err_occurred_msg, R.string.error_view_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionLogin();
                    dialog.dismiss();
                }
            });

        } else if (process != null) {
            try {
                // The integration is parsed from the JSON held in DefaultLoginDetails, then tied
                // to the current user and marked as loaded from the client.
                IntegrationDAO integrationDAO = new IntegrationDAO(this,
                        new JSONObject(DefaultLoginDetails.UserInfo.integrationJson));
                Integration integration = integrationDAO.getIntegration();

                if (integration != null) {
                    integration.setAuthUserId(AuthenticatedUser.currentUser().getUserId());
                    integration.setLoadFromClient(1);
                    IntegrationCommandDAO integrationCommandDAO = new IntegrationCommandDAO(this);
                    // Writes the command with its display name, order and version for this
                    // integration, and only then saves the integration.
                    JSONObject jsonObject = new JSONObject("{\"cmd\" : \"/news_bytes\",\"fCmd\" : \"/news_bytes\",\"order\" : 1,\"ver\" : 1,\"dNm\" : \"News Bytes\"}");
                    integrationCommandDAO.updateIntegrationCommandForApps(jsonObject, integration.getIntegrationId());
                    integration.save(this);
                }

                // once login is done we need to send the registration id to the server again
                GCMManager.getInstance().sendRegistrationIDToServer();

            } catch (Exception ex) {
                // Failures while storing are only printed. The web view launch and finish below
                // run whether or not the storing succeeded.
                ex.printStackTrace();
            }

            launchWebAppActivity(this);
            finish();
        }
    }
}
