/*
 * Looks up this device's public IP address over HTTP on the shared sync queue and reports the
 * outcome through the inherited listener. fire() only schedules the work. getPublicIp() makes a
 * blocking OkHttp GET, saves a successful address in preferences, and notifies the listener itself
 * for both successful and non-successful HTTP responses. When the request throws, getPublicIp()
 * returns null and fire() reports a generic server error instead.
 */
package com.synomex.synchronizer;

import com.synomex.App;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.RequestTask;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetPublicIpFromNetworkServer extends WebSocketClientEvent {

    public static final String TAG = "GetPublicIPFromNetworkServer";

    @Override
    public void fire() {
        // The network call blocks, so it is posted to the shared queue rather than run on the
        // caller's thread.
        ChatManager.syncQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                String ip = getPublicIp();
                // A null result only comes from the catch blocks, because both HTTP outcomes
                // return the body text. Those outcomes have already notified the listener, so only
                // the exception path is reported here.
                if (ip == null && listener != null) {
                    com.synomex.model.Error error = new com.synomex.model.Error(RequestTask.ERROR_OCCURED_ON_SERVER);
                    listener.onFinish(error, null, GetPublicIpFromNetworkServer.this);
                }
            }
        });
    }

    /**
     * Get the public Ip Address
     *
     * @return public ip address of this device, or null if the request failed with an exception
     */
    private String getPublicIp() {
        String ipAddr = null;
        try {
            OkHttpClient client = new OkHttpClient();
            // When set, the system property replaces the default lookup host. A trailing slash is
            // appended either way.
            String url = System.getProperty("synomex.outside.url", "https://api.ipify.org") + "/";
            Request request1 = null;
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .get();

            request1 = builder.build();
            Response response1 = client.newCall(request1)
                    .execute();
            // The body is read before the status is checked, so a failure response's text can be
            // passed on as the error message.
            ipAddr = response1.body()
                    .string();

            if (response1.isSuccessful()) {
                ipAddr = ipAddr.replace('\n', ' ');
                new SynomexPref(App.getInstance()
                        .getApplicationContext()).setIp(ipAddr.trim());
                if (listener != null) {
                    listener.onFinish(null, ipAddr, this);
                }
            } else {
                if (listener != null) {
                    // The error carries the HTTP status code and the raw body text.
                    com.synomex.model.Error error = new com.synomex.model.Error(response1.code(), ipAddr);
                    listener.onFinish(error, null, this);
                }
            }
            return ipAddr;
        } catch (IOException ex) {
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG, ex);
        }
        return null;
    }
}
