package com.synomex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * What the conversation tests share. Each test gets a team of its own on the server (members "me",
 * "ann" and "bob"), so it leaves the seed and the other tests alone.
 */
final class Chat {
    static final String PASSWORD = "chat-test-pass";
    private static int teams;

    final String team = "chatteam" + (++teams) + Long.toString(System.nanoTime() % 100000);
    final String me, ann, bob;

    Chat() throws JSONException {
        me = member("me");
        ann = member("ann");
        bob = member("bob");
    }

    private String member(String name) throws JSONException {
        Harness.server().addMember(name + "@" + team + ".example", PASSWORD, team, false);
        return login(name).getJSONObject("user").getString("userId");
    }

    JSONObject login(String name) throws JSONException {
        return Harness.server().as(null, "loginV2", new JSONObject().put("email", name + "@" + team + ".example")
                .put("password", PASSWORD).put("domain", team));
    }

    /** The event as that member sent it (pushes to the others included). */
    JSONObject as(String userId, String event, JSONObject body) {
        return Harness.server().as(userId, event, body);
    }

    /** A text message from one member to another or to a group; returns the server's message. */
    JSONObject say(String from, String to, boolean group, String text) throws JSONException {
        return as(from, "sendNewChatMessageV2", new JSONObject().put("mID", java.util.UUID.randomUUID().toString())
                .put("tID", to).put("tT", group ? 2 : 1).put("cT", 0).put("m", text));
    }

    /** A group of the three, made by ann; returns its id. */
    String group(String name) throws JSONException {
        return as(ann, "createGroupV3", new JSONObject().put("groupName", name)
                .put("groupMembers", new org.json.JSONArray().put(me).put(bob))).getString("groupID");
    }

    /** Signs "me" in through the app's screens and builds the main screen that follows, its socket connected. */
    MainActivity signIn() {
        return Harness.signedIn("me@" + team + ".example", PASSWORD, me);
    }

    /** Opens the conversation of the Recent tab's row that shows the name. */
    static UserCommunicationActivity open(MainActivity main, String name) {
        final RecyclerView list = main.findViewById(R.id.recentChatList);
        Harness.waitFor("the row of " + name, () -> Harness.row(list, name) != null);
        Harness.row(list, name).performClick();
        return Harness.next(main, UserCommunicationActivity.class);
    }

    /** A member on a socket of their own: what the server pushes to them. */
    static final okhttp3.OkHttpClient CLIENT;

    static {
        okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
        dispatcher.setMaxRequestsPerHost(64);
        CLIENT = new okhttp3.OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    final class Other {
        final List<String> pushed = Collections.synchronizedList(new ArrayList<String>());
        final Socket socket;
        final String token;

        Other(String name, final String id) throws Exception {
            token = login(name).getString("token");
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.query = "token=" + token;
            // its own HTTP client: engine.io's shared one runs only 5 calls per host, and each open socket holds one
            options.callFactory = CLIENT;
            options.webSocketFactory = CLIENT;
            socket = IO.socket(Harness.URL, options);
            for (final String event : new String[]{"newChatMessages", "typingStatusUpdate", "messageStatusUpdate", "messagePostLikesAdded"}) {
                socket.on(event, args -> pushed.add(event + " " + args[0]));
            }
            socket.connect();
            Harness.waitFor("the socket of " + name, () -> Harness.server().online(id));
        }

        /** Waits for a push to this member whose event and data contain all the texts. */
        String await(final String... texts) {
            final String[] found = new String[1];
            Harness.waitFor(String.join(" ", texts), () -> {
                synchronized (pushed) {
                    for (String p : pushed) {
                        boolean all = true;
                        for (String t : texts) {
                            all &= p.contains(t);
                        }
                        if (all) {
                            found[0] = p;
                        }
                    }
                }
                return found[0] != null;
            });
            return found[0];
        }
    }

    /** Long-presses the message row that shows the text and picks the item of the selection menu; false if it isn't shown. */
    static boolean act(Activity chat, String text, int item) {
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        Harness.row(list, text).performLongClick();
        Menu menu = ((android.view.ActionMode) field(list.getAdapter(), "mChoiceActionMode")).getMenu();
        return menu.findItem(item).isVisible() && menu.performIdentifierAction(item, 0);
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the latest dialog's button (android.R.id.button1 ...), or its list row when row >= 0. */
    static void dialog(int button, int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (row >= 0) {
            ListView list = Harness.find(d.getWindow().getDecorView(), ListView.class);
            list.performItemClick(list.getChildAt(row), row, row);
        } else {
            d.findViewById(button).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Answers the activity that the given one started for a result, as the user would there (null: RESULT_OK with the data). */
    static ShadowActivity.IntentForResult answer(Activity from, Intent data) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(from).getNextStartedActivityForResult();
        Shadows.shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return request;
    }

    /** A tap on the row of a list whose rows take taps through a touch listener. */
    static void tap(ViewGroup list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

}
