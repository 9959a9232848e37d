package com.synomex.gcm;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synomex.App;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fcm.FCMessagingService;
import com.synomex.model.Error;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.GCMRegistrationIdSyncEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.Map;

/**
 * Keeps the push token: fetches it from Firebase, registers it with the server and stores it once
 * the server accepted it. Without a configured FirebaseApp the token fetch is skipped.
 */
public class GCMManager {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "registration_app_version";

    private static GCMManager instance;

    public static synchronized GCMManager getInstance() {
        if (instance == null) {
            instance = new GCMManager();
        }
        return instance;
    }

    /**
     * The stored token, or "" when none is stored or it was stored by another app version.
     */
    public static String getRegistrationId(Context context) {
        SynomexPref pref = new SynomexPref(context);
        String regId = pref.getValue(PROPERTY_REG_ID);
        if (regId == null || !Utility.getVersionName(context).equals(pref.getValue(PROPERTY_APP_VERSION))) {
            return "";
        }
        return regId;
    }

    public static void storeRegistrationId(Context context, String regId) {
        SynomexPref pref = new SynomexPref(context);
        pref.setValue(PROPERTY_REG_ID, regId);
        pref.setValue(PROPERTY_APP_VERSION, Utility.getVersionName(context));
    }

    public void sendRegistrationIDToServer() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    try {
                        GCMRegistrationIdSyncEvent event = new GCMRegistrationIdSyncEvent(App.getInstance().getApplicationContext(), token);
                        event.setListener(new IWebSocketClientEvent() {
                            @Override
                            public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
                            }
                        });
                        event.fire();
                    } catch (Exception e) {
                        LogUtility.printErrorMessage("GCMManager.sendRegistrationIDToServer", e);
                    }
                }
            });
        } catch (Exception e) {
            // No FirebaseApp is configured: there is no push token to send.
            LogUtility.printErrorMessage("GCMManager.sendRegistrationIDToServer", e);
        }
    }

    public void unregister() {
        storeRegistrationId(App.getInstance().getApplicationContext(), "");
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            LogUtility.printErrorMessage("GCMManager.unregister", e);
        }
    }

    /**
     * A push means the server holds something new: sync, and notify while in the background.
     */
    public void handleCloudMessage(Map<String, String> data) {
        App.startSync();
        new FCMessagingService().showNotification(App.getInstance().getApplicationContext(), data);
    }
}
