/*
 * Acts as the launch router. It starts crash reporting, makes sure a current user record exists,
 * and fires a background request for app configs. It then sends the user on to a screen based on
 * saved preferences. EULA acceptance, or the isPartiStaff check, decides whether the terms screen
 * comes first. A stored user id then chooses between signup, a local web page for staff, and the
 * main screen after sync starts. onResume closes the dashboard in most cases.
 */
package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.SyncOSClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.Utility;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        SynomexPref chatPref = new SynomexPref(getApplicationContext());

        AuthenticatedUser user = AuthenticatedUser.currentUser();
        // With no current user, a fresh one is created, all others are deactivated, and the lookup
        // is repeated.
        if (user == null) {
            AuthenticatedUser.createNewAndDeactivateAll();
            user = AuthenticatedUser.currentUser();
        }
        //User Hitting SyncOS App API
        callSyncOsAPI();

        if (chatPref.isAcceptedEULA() || Utility.isPartiStaff()) {
            Intent intent = new Intent();

            // An empty stored user id means no account is set up on this device yet.
            if (Utility.isEmpty(chatPref.getUserId())) {
                if (Utility.isPartiStaff()) {
                    // The early return skips finish, so the dashboard stays under the web page.
                    WebAppActivity.loadWebPageForURLLocal(this, "index.html", true, true,null);
                    return;
                } else {
                    intent.setClass(this, SignupAppCompActivity.class);
                    intent.putExtra("mode", 102);
                }
            } else {
                // Sync starts only on the path where a user id is already stored.
                App.startSync();
                intent.setClass(this, MainActivity.class);
            }
            DashboardActivity.this.startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, TermsAndConditionActivity.class);
            DashboardActivity.this.startActivity(intent);
        }
    }

    private void showOrHideTermAndCondition(){
        // When isGWCC is true, the EULA is recorded as accepted in preferences, which lets the
        // check in onCreate pass.
        if(Utility.isGWCC()){
            new SynomexPref(this).setEULA(true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        // The dashboard stays open only when the current user has accepted the terms but no token
        // is stored. A missing user, unaccepted terms, or a stored token all close it.
        if (user != null && user.isTermsAndConditionAccepted()) {
            SynomexPref chatPref = new SynomexPref(getApplicationContext());
            if (!Utility.isEmpty(chatPref.getToken())) {
                finish();
            }
        } else {
            finish();
        }
    }

    public static void launchDashboardActivity(Activity activity) {

        Intent intent = new Intent(activity, DashboardActivity.class);
        // CLEAR_TASK with NEW_TASK empties the existing task, so the dashboard becomes its root
        // and Back cannot return to earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void launchDashboardActivity(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // NEW_TASK is required when starting an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void callSyncOsAPI() {
        if(Utility.isNetworkAvailable(this)){
            // The config request is skipped when offline or once AppConfigManager reports an
            // earlier success.
            if(!AppConfigManager.isAppConfigsApiSuccess()) {
                try {
                    Organization org = Organization.currentOrganization(this);
                    String subDomain = null;
                    // With no current organization the subdomain stays null and is passed that way
                    // to SyncOSClientEvent.
                    if (org != null) {
                        subDomain = org.getSubDomain();
                    }
                    SyncOSClientEvent clientEvent = new SyncOSClientEvent(this, null, subDomain);
                    clientEvent.setListener(new IWebSocketClientEvent() {
                        @Override
                        public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {
                            // Errors are dropped silently, and a null result stores nothing.
                            if (error == null) {
                                if (process != null) {
                                    try {
                                        // The result is cast to JSONObject. A failing cast or
                                        // store is caught and printed, so it never reaches the
                                        // caller.
                                        AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject) process, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    clientEvent.setLooper(Looper.getMainLooper());
                    clientEvent.fire();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
