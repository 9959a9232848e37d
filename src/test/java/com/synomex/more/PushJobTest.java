package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import com.google.firebase.messaging.RemoteMessage;
import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.fcm.FCMessagingService;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.utils.CustomCameraManager;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A push handed to FCMessagingService; the runtime receivers; CustomCameraManager's launches. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    /**
     * A push payload whose messageText is the news the notification is expected to show.
     */
    private static final String NEWS = "{\"messageText\":\"Server maintenance tonight\"}";

    private static void push(String key, String value) {
        // Each call builds a new service instance and delivers a message that carries only the one
        // data entry.
        new FCMessagingService().onMessageReceived(new RemoteMessage.Builder("team@fcm.example").addData(key, value).build());
    }

    private static String notices() {
        StringBuilder out = new StringBuilder();
        // Collects EXTRA_TEXT of each posted notification, one per line, so that a test can search
        // them all at once.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static String newMessage(String text) throws Exception {
        // The sample user sends a plain message (cT 0) to the demo user, and the id the server
        // assigns is returned for a later lookup.
        return Harness.server().as(More.SAMPLE, "sendNewChatMessageV2", new JSONObject().put("mID", java.util.UUID.randomUUID().toString())
                .put("tID", More.DEMO).put("tT", 1).put("cT", 0).put("m", text)).getJSONObject("message").getString("messageID");
    }

    @Test
    public void aPushInTheBackgroundIsShownAsANotification() {
        Harness.drain();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE")).setup();
        // Pausing and stopping the screen puts the app in the background. idleMainLooper then
        // advances the main looper one second and runs the tasks that fall due.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        push("msg", NEWS);
        // In the background, the push becomes a notification showing the news text.
        Harness.waitFor("the notification", () -> notices().contains("Server maintenance tonight"));
    }

    @Test
    public void aPushInTheForegroundFetchesTheNewMessagesAndShowsNoNews() throws Exception {
        More.main();
        final String id = newMessage("Are the slides ready?");
        // In the foreground, the same push makes the app fetch new messages, so the message sent
        // just before gets stored. No notification with the news text is posted.
        push("msg", NEWS);
        Harness.waitFor("the new message stored", () -> Message.getMessageForMessageID(id) != null);
        assertFalse(notices().contains("Server maintenance tonight"));
    }

    /** Presses OK of the app's one alert (UserRoleChangeReceiver.DialogManager) once it shows the text. */
    private static void alertOk(final String text) {
        // Waits until the latest alert is showing with exactly that message, then presses its
        // positive button.
        Harness.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aChangedTeamConfigIsReloadedAndTheAppStartsAgain() throws Exception {
        MainActivity main = More.main();
        // Renaming the team on the server makes the next sync reload the configuration. The alert
        // is confirmed, DashboardActivity is started and the new branding name is stored.
        Harness.server().configure("demodomain", "ON", "Demo Team Renamed");
        com.synomex.App.startSync();
        alertOk(main.getString(R.string.label_app_config_change));
        assertTrue(More.started(main, DashboardActivity.class));
        assertEquals("Demo Team Renamed", com.synomex.service.AppConfigManager.getAppConfig().getOrgBrandingName());
    }

    @Test
    public void aNewRoleIsStoredAndTheAppStartsAgain() {
        MainActivity main = More.online();
        // Giving the demo user role 50 on the server reaches the app without a startSync call
        // here, so the test starts from online() with the socket connected.
        Harness.server().setMember(More.DEMO, "+15550100001", 50);
        alertOk(main.getString(R.string.label_app_config_change));
        assertEquals(50, AuthenticatedUser.currentUser().getRoleId());
        assertTrue(More.started(main, DashboardActivity.class));
    }

    @Test
    public void aRequiredNewerVersionSendsTheUserToTheStore() {
        MainActivity main = More.main();
        // When the server requires a version above the app's, the sync shows a non-cancelable
        // alert. Its button opens the store page for this package and finishes the main screen.
        Harness.server().requireAppVersion("999.0");
        com.synomex.App.startSync();
        Harness.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("newer version"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(Shadows.shadowOf(alert).isCancelable());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The store intent is read from the application's shadow, not from the activity's.
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSyncThatAsksForTheLogsSendsThem() throws Exception {
        Harness.drain();
        // A separate member is added and marked on the server as asked for logs before signing in,
        // so that the following sync carries the request.
        Harness.server().addMember("logs@mail.example", "logs-pass-1", "logsteam", false);
        Harness.server().askForLogs("logs@mail.example");
        Harness.signIn("logs@mail.example", "logs-pass-1");
        com.synomex.App.startSync();
        // Passes once the server log holds a putLogs event whose data is a JSON array.
        Harness.waitFor("the log file sent", () -> {
            for (Object log : Harness.server().logs()) {
                if ("putLogs".equals(((JSONObject) log).optString("event")) && ((JSONObject) log).opt("data") instanceof org.json.JSONArray) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theCameraAndThePickerAreLaunchedForResults() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(host);
        CustomCameraManager.launchCameraFromActivity(host, true, "Photo", false);
        // With no app registered for the capture intents, the launch records nothing.
        assertNull("no camera app, no launch", shadow.getNextStartedActivityForResult());

        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            Shadows.shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        CustomCameraManager.launchCameraFromActivity(host, true, "Photo", false);
        ShadowActivity.IntentForResult photo = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // The photo and video launches are told apart by their request codes, CAPTURE_MEDIA_PHOTO
        // and CAPTURE_MEDIA_VIDEO.
        assertEquals(CustomCameraManager.CAPTURE_MEDIA_PHOTO, photo.requestCode);
        CustomCameraManager.launchVideoFromActivity(host);
        assertEquals(CustomCameraManager.CAPTURE_MEDIA_VIDEO, shadow.getNextStartedActivityForResult().requestCode);

        // The gallery picker starts SelectPictureActivity with the caller's request code, 42 here.
        CustomCameraManager.launchCustomImageGallery(host, "Pick a picture", "#607D8B", 42);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(SelectPictureActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(42, pick.requestCode);

        // getFilePathFromIntent gives null for a null intent; otherwise it returns the video file
        // path extra.
        assertNull(CustomCameraManager.getFilePathFromIntent(null));
        assertEquals("/sdcard/clip.mp4", CustomCameraManager.getFilePathFromIntent(
                new Intent().putExtra("com.sandrios.sandriosCamera.camera_video_file_path", "/sdcard/clip.mp4")));
    }
}
