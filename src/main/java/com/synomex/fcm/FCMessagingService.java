/*
 * Receives Firebase Cloud Messaging messages and passes any data payload to GCMManager on a
 * background AsyncTask. showNotification builds a high-priority notification from a data map's
 * "msg" JSON, but only while the app is in the background, and opens a local HTML page through
 * WebAppActivity. Its sound and vibration defaults come from getNotificationSoundFromSetting,
 * which reads a JSON settings string stored in SynomexPref.
 */
package com.synomex.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synomex.App;
import com.synomex.Foreground;
import com.synomex.R;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.WebAppActivity;
import com.synomex.gcm.GCMManager;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FCMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Log.d(TAG, "Notification Message Data: " + remoteMessage.getData());
            // The data map goes off the messaging thread to a background task, so GCMManager's
            // processing runs on an AsyncTask worker.
            this.handleCloudMessage(remoteMessage.getData());
        }
    }

    private void handleCloudMessage(Map<String, String> data) {
        new HandleCloudMessageAsyncTask().execute(data);
    }

    private class HandleCloudMessageAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // The task's parameter type is Object, so the map is cast back here. Only
            // handleCloudMessage starts this task, and it always passes a Map<String, String>.
            GCMManager.getInstance().handleCloudMessage((Map<String, String>) params[0]);
            return null;
        }

    }

    public void showNotification(Context context, Map<String, String> data) {
        try {
            // The notification is only built while Foreground reports the app as backgrounded. In
            // the foreground this method does nothing.
            if (Foreground.get().isBackground()) {
                String url = "";
                File destMobileNotificationIndexFile = new File(Utility.getHtmlDirFromSandbox() + File.separator + "mobilenotification_58aeacc60a4d8ab00a029fd5.html");
                // If the local HTML page is absent, url stays empty and the notification is still
                // built with an empty URL.
                if (destMobileNotificationIndexFile != null && destMobileNotificationIndexFile.exists()) {
                    url = Uri.fromFile(destMobileNotificationIndexFile).toString() + "?" + SplashHomeScreenActivity.getQueryMode(context);
                }

                if (data.containsKey("msg")) {
                    JSONObject msg = new JSONObject(data.get("msg"));
                    String msgText = Utility.getStringObjectValue(msg, "messageText");
                    String notiTitle = Utility.getResString(R.string.app_name);
                    // These category values are fixed, so every such notification opens the same
                    // category page.
                    String categoryItemId = "58aec0e5df0a79373b59c535";
                    String categoryName = "News Bytes";
                    String categoryIconHref = "/news_bytes".substring(1);
                    boolean canViewShareControls = true;
                    boolean canViewRateControls = true;
                    boolean isFavorite = true;

                    Intent notifyIntent = WebAppActivity.addExtraParamsForNotification(context, url, categoryItemId, categoryName, categoryIconHref,
                            canViewShareControls, canViewRateControls, isFavorite, msg.toString());

                    // A category containing the current date string makes each intent differ under
                    // Intent.filterEquals. As a result, FLAG_UPDATE_CURRENT does not overwrite the
                    // extras of an earlier pending intent that used the same request code 0.
                    String notiCategory = "CATEGOARY" + new Date(System.currentTimeMillis());
                    notifyIntent.addCategory(notiCategory);
                    notifyIntent.addFlags((int) System.currentTimeMillis());
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pIntent = PendingIntent.getActivity(App.getInstance().getApplicationContext(), 0,
                            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri soundUri = SynomexHelper.getNotificationRingtoneUri(false, context);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance().getApplicationContext());
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentTitle(notiTitle);
                    mBuilder.setContentText(Utility.fromHtml(msgText));
                    mBuilder.setTicker(Utility.fromHtml(msgText));
                    mBuilder.setSmallIcon(R.drawable.ic_stat_logo);
                    // When a custom sound URI is set, the DEFAULT_SOUND bit is cleared so the
                    // setSound URI is used. For example, with playSound=1 and vibrate=1 the
                    // settings give DEFAULT_VIBRATE|DEFAULT_SOUND = 2|1 = 3, and with a custom URI
                    // this becomes 2.
                    mBuilder.setDefaults(soundUri != null && !"DEFAULT_SOUND".equals(soundUri.toString())
                            ? getNotificationSoundFromSetting() & ~NotificationCompat.DEFAULT_SOUND
                            : getNotificationSoundFromSetting());
                    mBuilder.setSound(soundUri);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(App.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher));
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    NotificationCompat.BigTextStyle notiBigText = new NotificationCompat.BigTextStyle();
                    notiBigText.bigText(msgText);
                    notiBigText.setBigContentTitle(notiTitle);
                    mBuilder.setStyle(notiBigText);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder.setContentIntent(pIntent);
                    // The fixed id 1 makes each new notification replace the previous one instead
                    // of stacking.
                    mNotificationManager.notify(1, mBuilder.build());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the "settingsCA" JSON to notification default flags. An empty preference parses as "{}"
     * and gives DEFAULT_ALL. playSound=1 with vibrate=1 gives sound and vibrate, and either flag
     * alone gives just that default. If neither flag is 1, or parsing throws, the result stays
     * DEFAULT_ALL.
     */
    private static int getNotificationSoundFromSetting() {
        // Defaults used when no setting matches.
        int defaults = NotificationCompat.DEFAULT_ALL;
        try {
            String settingsCAString = ((!TextUtils.isEmpty(new SynomexPref(App.getInstance().getApplicationContext())
                    .getValue("settingsCA"))) ? new SynomexPref(App.getInstance().getApplicationContext())
                    .getValue("settingsCA") : "{}");
            JSONObject settings = new JSONObject(settingsCAString);
            if (settings == null || settings.length() == 0) {
                defaults = NotificationCompat.DEFAULT_ALL;
            } else {
                if (Utility.getJsonObjectIntValue(settings,
                        "playSound") == 1
                        && Utility.getJsonObjectIntValue(settings,
                        "vibrate") == 1) {
                    defaults = NotificationCompat.DEFAULT_VIBRATE
                            | NotificationCompat.DEFAULT_SOUND;
                } else if (Utility.getJsonObjectIntValue(settings,
                        "playSound") == 1) {
                    defaults = NotificationCompat.DEFAULT_SOUND;
                } else if (Utility.getJsonObjectIntValue(settings,
                        "vibrate") == 1) {
                    defaults = NotificationCompat.DEFAULT_VIBRATE;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defaults;
    }
}
