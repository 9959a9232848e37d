package com.synomex.more;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.model.NotificationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the tests of this package share: a signed-in start, menus, dialogs and lists. */
final class More {
    static final String DEMO = "5a2000000000000000000001";
    static final String SAMPLE = "5a2000000000000000000002";
    static final String GENERAL = "5a3000000000000000000001";
    static final String DEVICE = "j13-device";

    private More() {
    }

    /** A device has an id (Robolectric has none); the demo user signs in; the main screen is built. */
    static MainActivity main() {
        // the queues finish the work that this test's App.onCreate started
        Harness.drain();
        NotificationManager.notificationSetting = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return Robolectric.buildActivity(MainActivity.class, Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE")).setup().get();
    }

    /** As main(), with the socket connected (sending goes over it). */
    static MainActivity online() {
        MainActivity main = main();
        final com.synomex.socketio.SocketIOFactory socket = com.synomex.socketio.SocketIOFactory.getInstance();
        socket.retryConnect();
        Harness.waitFor("the socket", () -> socket.isSocketIOConnected() && Harness.server().online(DEMO));
        return main;
    }

    /** The messages of the demo user's chat with that person (false) or group (true), as the server keeps them. */
    static String chat(String target, boolean group) {
        try {
            return Harness.server().as(DEMO, "getChatMessagesV3", new org.json.JSONObject().put("targetType", group ? 2 : 1)
                    .put("targetID", target)).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The child of the list (RecyclerView, ...) whose texts contain the text, or null. */
    static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The main screen's tab with that title, selected (the team's default tab is Apps). */
    static void tab(MainActivity main, String title) {
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The main screen's drawer entry with that title, clicked. */
    static void drawer(MainActivity main, String title) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((com.synomex.model.NavigationDrawerItem) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    static SettingCompatActivity settings() {
        MainActivity main = main();
        drawer(main, "Settings");
        return Harness.next(main, SettingCompatActivity.class);
    }

    /** Clicks the row of a list that shows the text. */
    static void row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clicks an options-menu item of the activity's toolbar. */
    static void menu(Activity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        android.view.MenuItem item = toolbar.getMenu().findItem(id);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            all.append(toolbar.getMenu().getItem(i).getTitle()).append(", ");
        }
        assertNotNull("menu item in " + all, item);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (BUTTON_POSITIVE, ...) of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of every TextView under the view. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String toast() {
        return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Harness.next(from, type);
    }

    static boolean started(Activity from, Class<?> type) {
        android.content.Intent i = Shadows.shadowOf(from).peekNextStartedActivity();
        return i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
    }
}
