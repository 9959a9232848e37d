package com.synomex.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * What the people, group and profile tests share. Each test gets a team of its own on the server
 * (members "me", "ann" and "bob"), so it leaves the seed and the other tests alone.
 */
final class People {
    static final String PASSWORD = "people-test-pass";
    private static int teams;

    // short: an e-mail of the team must fit the edit screen's 25 characters
    final String team = "pt" + (++teams) + Long.toString(System.nanoTime() % 1000);
    final String me, ann, bob;

    People() throws JSONException {
        me = member("me");
        // not new to the app: no onboarding tour over the screens under test
        as(me, "updateUserFirstLoginData", new JSONObject());
        ann = member("ann");
        bob = member("bob");
    }

    String member(String name) throws JSONException {
        Harness.server().addMember(name + "@" + team + ".example", PASSWORD, team, false);
        return Harness.server().as(null, "loginV2", new JSONObject().put("email", name + "@" + team + ".example")
                .put("password", PASSWORD).put("domain", team)).getJSONObject("user").getString("userId");
    }

    /** The event as that member sent it (pushes to the others included). */
    JSONObject as(String userId, String event, JSONObject body) {
        return Harness.server().as(userId, event, body);
    }

    /** A group made by that member with the others given; returns its id. */
    String group(String admin, String name, boolean isPublic, String... members) throws JSONException {
        return as(admin, "createGroupV3", new JSONObject().put("groupName", name).put("isPublic", isPublic)
                .put("groupMembers", new JSONArray(members))).getString("groupID");
    }

    /** The group as the server keeps it, seen by that member. */
    JSONObject serverGroup(String viewer, String groupId) {
        return as(viewer, "getGroupDetailsV2", json("groupID", groupId)).optJSONObject("group");
    }

    /** That user as the server keeps it, seen by the viewer (IsFavorite, isBlocked). */
    JSONObject serverUser(String viewer, String userId) {
        return as(viewer, "user:get_user_details", json("userId", userId)).optJSONObject("user");
    }

    /** A JSON object of the keys and values. */
    static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs "me" in through the app's screens and builds the main screen that follows, its socket connected. */
    MainActivity signIn() {
        return Harness.signedIn("me@" + team + ".example", PASSWORD, me);
    }

    /** Builds and resumes the activity for the intent. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks the toolbar's options menu item, as a tap on it does. */
    static void menu(Activity activity, int id) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        if (item == null) {
            throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    /** What the device's back key does after a fragment called onBackPressed (Robolectric's only finishes the activity). */
    static void back(Activity activity) {
        Shadows.shadowOf(activity).resetIsFinishing();
        activity.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the latest dialog's button (android.R.id.button1 ...), or its list row that shows the text. */
    static void dialog(int button, String row) {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        if (row != null) {
            click(Harness.find(d.getWindow().getDecorView(), ListView.class), row);
        } else {
            d.findViewById(button).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list's row whose texts contain the text (waits for it). */
    static void click(AdapterView<?> list, String text) {
        View row = view(list, text);
        list.performItemClick(row, (Integer) row.getTag(R.id.list), list.getAdapter().getItemId((Integer) row.getTag(R.id.list)));
        ShadowLooper.idleMainLooper();
    }

    /** The view of the list's row whose texts contain the text (waits for it); its position in the tag R.id.list. */
    static View view(final AdapterView<?> list, final String text) {
        final int[] found = {-1};
        final View[] view = new View[1];
        Harness.waitFor("the row " + text, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                view[0] = list.getAdapter().getView(i, null, list);
                if (view[0] != null && Harness.texts(view[0]).contains(text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        view[0].setTag(R.id.list, found[0]);
        return view[0];
    }

    /** The shown row of the list (or of a list in its rows) whose texts contain the text (waits for it, the screen drawn meanwhile). */
    static View shown(final ViewGroup list, final String text) {
        final View[] found = new View[1];
        Harness.waitFor("the row " + text, () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Harness.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        RecyclerView inner = Harness.find(found[0], RecyclerView.class);
        return inner == null ? found[0] : shown(inner, text);
    }

    /** Waits until the visible texts under the view match the pattern (the screen drawn meanwhile). */
    static void waitTexts(final View v, final String regex) {
        Harness.waitFor(regex, () -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return Harness.texts(v).matches(regex);
        });
    }

    /** Waits until the texts of all the list's rows (shown or not) match the pattern. */
    static void waitRows(final RecyclerView list, final String regex) {
        Harness.waitFor(regex, () -> rows(list).matches(regex));
    }

    /** The texts of all the list's rows, each row bound anew. */
    @SuppressWarnings("unchecked")
    static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            RecyclerView inner = Harness.find(holder.itemView, RecyclerView.class);
            b.append(Harness.texts(holder.itemView)).append(inner == null ? "" : rows(inner));
        }
        return b.toString();
    }

}
