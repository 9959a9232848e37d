/*
 * Robolectric tests that drive the app's settings list against the local test server behind
 * Harness. Each test opens a row by its displayed label and follows the screen it launches, which
 * it captures with More.next. It then checks the UI and also checks the server, through calls made
 * as the demo account with demo. Server replies arrive asynchronously, so results are polled with
 * Harness.waitFor rather than read once. The session tests find rows through the ActiveSession tag
 * each row carries, and add sessions for the same account by logging in with other device IDs.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.synomex.ActiveSessionsActivity;
import com.synomex.CommonActivity;
import com.synomex.GenericPreferenceDetailsActivity;
import com.synomex.Harness;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.UpdateNotificationCompatActivity;
import com.synomex.WebActivity;
import com.synomex.constant.AppConstant;
import com.synomex.model.ActiveSession;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Sessions, notification settings and tone, about and terms, feedback, last seen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Passes the resolved label text, not the resource id, so a row is matched by what it shows
     * rather than by its position in the list.
     */
    private static void open(SettingCompatActivity settings, int title) {
        More.row((ListView) settings.findViewById(R.id.settings_list), settings.getString(title));
    }

    /**
     * Sends the named event to the test server acting as More.DEMO with an empty payload and
     * returns the whole JSON reply.
     */
    private static JSONObject demo(String event) throws Exception {
        return Harness.server().as(More.DEMO, event, new JSONObject());
    }

    /**
     * Returns the session array as JSON text, so the assertions that use it are substring checks
     * on device IDs; each call asks the server afresh.
     */
    private static String devices() throws Exception {
        return demo("getUserActiveSessions").getJSONArray("data").toString();
    }

    /**
     * Scans only direct children and skips any whose tag is not an ActiveSession, such as labels.
     * The null it returns for no match lets the waits below mean either "not drawn yet" or "row
     * removed".
     */
    private static View session(LinearLayout rows, String device) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof ActiveSession && device.equals(((ActiveSession) tag).getDeviceID())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Logs the same account in with a different deviceID so the server records one more active
     * session; the call is made with no acting user and its reply is ignored.
     */
    private static void loginElsewhere(String device) throws Exception {
        Harness.server().as(null, "loginV2", new JSONObject().put("email", "demo.user@mail.example")
                .put("password", "YOUR_PASSWORD_HERE").put("domain", "demodomain").put("deviceID", device));
    }

    @Test
    public void endsAnotherSession() throws Exception {
        SettingCompatActivity settings = More.settings();
        JSONArray started;
        // Each pass adds two sessions and repeats until the last two entries of the server's list
        // carry equal timestamps. Ending one of them below then checks that the other survives
        // even though the two cannot be told apart by time.
        do {
            // two sessions that start in the same millisecond
            loginElsewhere("tablet-2");
            loginElsewhere("tablet-3");
            // The condition compares entries length-2 and length-1, so it relies on the newest
            // sessions coming last in the list.
            started = demo("getUserActiveSessions").getJSONArray("data");
        } while (!started.getJSONObject(started.length() - 2).getString("timestamp").equals(started.getJSONObject(started.length() - 1).getString("timestamp")));
        open(settings, R.string.label_active_session);
        ActiveSessionsActivity screen = More.next(settings, ActiveSessionsActivity.class);
        final LinearLayout rows = (LinearLayout) screen.findViewById(R.id.allSessionLayout);
        // The list is filled from an asynchronous server reply, so the test waits for the tablet-2
        // row before reading any texts.
        Harness.waitFor("the sessions", () -> session(rows, "tablet-2") != null);
        assertTrue(More.texts(rows).contains(screen.getString(R.string.label_current_session)));

        // Taps the terminate control inside that session's own row; More.ok then confirms the
        // dialog this raises.
        session(rows, "tablet-2").findViewById(R.id.tvTerminateSession).performClick();
        More.ok();
        Harness.waitFor("the row to go", () -> session(rows, "tablet-2") == null);
        // The row must disappear first, and then the server must have dropped tablet-2 as well.
        assertFalse(devices().contains("tablet-2"));
        // Only the terminated session goes: the other new session and this device (More.DEVICE)
        // remain.
        assertTrue(devices().contains("tablet-3") && devices().contains(More.DEVICE));
    }

    @Test
    public void endAllLeavesThisDeviceAndTheListFollowsThePushes() throws Exception {
        SettingCompatActivity settings = More.settings();
        loginElsewhere("tablet-3");
        loginElsewhere("phone-4");
        open(settings, R.string.label_active_session);
        ActiveSessionsActivity screen = More.next(settings, ActiveSessionsActivity.class);
        final LinearLayout rows = (LinearLayout) screen.findViewById(R.id.allSessionLayout);
        Harness.waitFor("the sessions", () -> session(rows, "phone-4") != null && session(rows, "tablet-3") != null);

        // The end-all control is a plain TextView among the rows, found by its label; every child
        // whose text matches is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(screen.getString(R.string.label_terminate_all_sessions))) {
                row.performClick();
            }
        }
        More.ok();
        // Polls the server until exactly one session remains and its deviceID is this device.
        // Checked exceptions from the server call are wrapped in an AssertionError inside the
        // lambda.
        Harness.waitFor("the server to keep this device only", () -> {
            try {
                JSONArray left = demo("getUserActiveSessions").getJSONArray("data");
                return left.length() == 1 && left.getJSONObject(0).getString("deviceID").equals(More.DEVICE);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the app's reply to the end-all redraws the list, so it lands before the next login
        Harness.drain();
        // a session logged in while the screen is open shows up (addSession push)
        loginElsewhere("laptop-5");
        // The laptop-5 row must appear without the screen being reopened.
        Harness.waitFor("the new session's row", () -> session(rows, "laptop-5") != null);
    }

    @Test
    public void offlineTheSessionsScreenOffersARetry() {
        SettingCompatActivity settings = More.settings();
        // Clearing the active network makes the device look offline before the sessions screen is
        // opened.
        Shadows.shadowOf((android.net.ConnectivityManager) settings.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open(settings, R.string.label_active_session);
        ActiveSessionsActivity screen = More.next(settings, ActiveSessionsActivity.class);
        // The screen shows its error view with the no-connection text at once; no server reply is
        // waited for.
        View error = screen.findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(More.texts(error).contains(screen.getString(R.string.network_connection_unavailable)));
    }

    @Test
    public void notificationSettingsAndToneAreSaved() throws Exception {
        SettingCompatActivity settings = More.settings();
        open(settings, R.string.label_notifications_setting);
        final UpdateNotificationCompatActivity screen = More.next(settings, UpdateNotificationCompatActivity.class);
        // Controls are read only after contentLayout becomes visible, which happens once the
        // server's settings have loaded.
        Harness.waitFor("the server's settings", () -> screen.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        Switch digest = (Switch) screen.findViewById(R.id.sw_email_digest_notification);
        // Both switches are flipped relative to their recorded state (digest by a click, tone by
        // setChecked), so the test holds whatever values the server or preferences started with.
        boolean wasDigest = digest.isChecked();
        digest.performClick();
        Switch tone = (Switch) screen.findViewById(R.id.sw_notification_tone);
        boolean wasTone = tone.isChecked();
        tone.setChecked(!wasTone);
        // The Done menu item saves the settings; the test waits for the screen to finish before
        // checking where they went.
        More.menu(screen, R.id.menu_done);
        Harness.waitFor("the screen to close", screen::isFinishing);

        // The digest flag is stored on the server, while the tone is stored only in local
        // preferences (SynomexPref).
        assertEquals(!wasDigest, demo("getUserNotificationsV2").getJSONObject("notificationSettings").getBoolean("emailDigest"));
        assertEquals(!wasTone, new SynomexPref(screen).isNotificationSoundEnabled());
        assertEquals(screen.getString(R.string.msg_updated_notification_setting), More.toast());

        // a new message's notification follows the tone
        Harness.server().as(More.SAMPLE, "sendNewChatMessageV2", new JSONObject().put("mID", "tone-1").put("tID", More.DEMO)
                .put("tT", 1).put("cT", 0).put("m", "Ring?"));
        // A message from the sample user is pulled in by startSync, and the notification posted
        // under id 2 is then inspected.
        com.synomex.App.startSync();
        android.app.NotificationManager nm = (android.app.NotificationManager) screen.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Harness.waitFor("the notification", () -> Shadows.shadowOf(nm).getNotification(2) != null);
        // The DEFAULT_SOUND bit must follow the new tone setting. For example, if wasTone was
        // false the tone is now on, so the bit is expected to be set.
        assertEquals(!wasTone, (Shadows.shadowOf(nm).getNotification(2).defaults & android.app.Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void aboutShowsTheVersionAndOpensPrivacyAndTerms() {
        SettingCompatActivity settings = More.settings();
        open(settings, R.string.about);
        GenericPreferenceDetailsActivity about = More.next(settings, GenericPreferenceDetailsActivity.class);
        // The version line begins with the localized "version" label, followed by the app's
        // version text.
        TextView version = (TextView) about.findViewById(R.id.text2);
        assertTrue(version.getText().toString().startsWith(about.getString(R.string.version)));
        // The privacy link loads inside the about screen's own WebView. Idling the main looper
        // runs the posted load so that the shadow records the URL.
        about.findViewById(R.id.text4).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.webkit.WebView web = (android.webkit.WebView) about.findViewById(R.id.webview);
        assertEquals(AppConstant.TermOrPrivacy_URLS.PRIVACY_POLICY_URL, Shadows.shadowOf(web).getLastLoadedUrl());

        // The terms row opens a separate WebActivity rather than the about screen's WebView.
        open(settings, R.string.setting_terms_of_service);
        WebActivity terms = More.next(settings, WebActivity.class);
        assertEquals(AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL,
                Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void feedbackReachesTheServerAndAnEmptyOneIsNot() {
        SettingCompatActivity settings = More.settings();
        open(settings, R.string.navdrawer_item_feedback);
        CommonActivity screen = More.next(settings, CommonActivity.class);
        // Snapshot of the server log count, so the assertion further down proves the empty attempt
        // logged nothing.
        int before = Harness.server().logs().size();
        // With the feedback field untouched, sending only shows the empty-comment toast.
        More.menu(screen, R.id.menu_send);
        assertEquals(screen.getString(R.string.msg_comment_empty), More.toast());

        ((TextView) screen.findViewById(R.id.editFeedback)).setText("The search is quick.");
        More.menu(screen, R.id.menu_send);
        Harness.waitFor("the feedback stored", () -> Harness.server().logs().toString().contains("The search is quick."));
        // Exactly one entry is added across both send attempts.
        assertEquals(before + 1, Harness.server().logs().size());
        Harness.waitFor("the thanks", () -> More.toast().equals(screen.getString(R.string.msg_success_feedback)));
    }

    @Test
    public void lastSeenCanBeHiddenAndShownAgain() throws Exception {
        final SettingCompatActivity settings = More.settings();
        // Runs choice 1 and then choice 0. Index 1 hides last seen and index 0 shows it, since
        // shown is choice == 0, so the test ends with last seen visible again.
        for (int choice : new int[] {1, 0}) {
            open(settings, R.string.setting_last_seen);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            // Clicks the dialog's list item, using the same value for both position and id.
            dialog.getListView().performItemClick(null, choice, choice);
            final boolean shown = choice == 0;
            // Waits until the current user's privacy flag equals shown, as the code compares it.
            Harness.waitFor("the privacy stored", () -> AuthenticatedUser.currentUser().isLastSeenPrivacyActive() == shown);
            // Another user asks for the demo user's last seen, and lastSeen is null exactly when
            // it is hidden.
            JSONObject seen = Harness.server().as(More.SAMPLE, "getUsersLastSeenV2", new JSONObject().put("targetUserId", More.DEMO))
                    .getJSONArray("data").getJSONObject(0);
            assertEquals(shown, !seen.isNull("lastSeen"));
        }
    }
}
