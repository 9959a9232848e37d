package com.synomex.chat;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.socketio.SocketIOFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What the conversation tests share: the signed-in main screen, its rows and the texts on screen. */
final class Chat {
    static final String DEMO = "5a2000000000000000000001";
    static final String SAMPLE = "5a2000000000000000000002";
    static final String CAROL = "5a2000000000000000000003";
    static final String GENERAL = "5a3000000000000000000001";

    private Chat() {
    }

    /** Signs the demo user in and builds the main screen that the sign-in opened, its socket connected. */
    static MainActivity signedIn() {
        Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final SocketIOFactory socket = SocketIOFactory.getInstance();
        socket.retryConnect();
        Harness.waitFor("the socket", () -> socket.isSocketIOConnected() && Harness.server().online(DEMO));
        return main;
    }

    /** Opens the conversation of the Recent tab's row that shows the name. */
    static UserCommunicationActivity open(MainActivity main, String name) {
        final RecyclerView list = main.findViewById(R.id.recentChatList);
        Harness.waitFor("the row of " + name, () -> row(list, name) != null);
        row(list, name).performClick();
        return Harness.next(main, UserCommunicationActivity.class);
    }

    /** The shown child of the list whose texts contain the text, or null. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The visible texts under the view, each in brackets. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
