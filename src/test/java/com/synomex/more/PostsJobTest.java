/*
 * Exercises posts and notes end to end under Robolectric. It writes a formatted post and sends it
 * through SendToCompActivity to a person and a group, refuses an empty note, reads an arriving
 * post and adds a comment and a like, and edits a sent note. Messages are injected by calling the
 * harness server as a given user, and arrived waits until the app's database holds them before a
 * screen is opened on them. Outcomes are checked on the server through More.chat, polled with
 * Harness.waitFor because sending is asynchronous. tick and boxes walk the recipient pager's view
 * tree to find the row to check.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SendToCompActivity;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.Message;
import com.synomex.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.wasabeef.richeditor.RichEditor;

/** A post or note to several people and groups; a post read, commented and liked, a note edited. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobTest {
    /** Ticks the first list row (a view with one check box) that shows the name. */
    private static boolean tick(ViewGroup root, String name) {
        // Searches depth first over the children. A child qualifies when it has a checkbox view,
        // holds exactly one CheckBox in its subtree and its texts include the name; otherwise its
        // own children are searched. The first match in view order is ticked, and false means no
        // row matched.
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof ViewGroup) {
                View box = c.findViewById(R.id.checkbox);
                // Requiring exactly one box stops a container of several rows, which also holds
                // the checkbox id and all their texts, from matching in place of a single row.
                if (box != null && boxes(c) == 1 && More.texts(c).contains(name)) {
                    box.performClick();
                    return true;
                }
                if (tick((ViewGroup) c, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int boxes(View v) {
        // Counts this view if it is a CheckBox, then adds the counts of all its descendants.
        int n = v instanceof CheckBox ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += boxes(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    private static RichEditor editor(UpdatePostOrNoteMessageCompActivity screen) {
        // The RichEditor is taken as the first child of richLayout.
        return (RichEditor) ((ViewGroup) screen.findViewById(R.id.richLayout)).getChildAt(0);
    }

    /** A message from the server (sent there as that user), once it is in the app's database. */
    private static Message arrived(String from, String to, int type, final String text) throws Exception {
        // Sends a one-to-one message (tT 1) of content type cT, as the given user and with a
        // random mID. The id the server assigns is kept.
        final String id = Harness.server().as(from, "sendNewChatMessageV2", new JSONObject().put("mID", java.util.UUID.randomUUID().toString())
                .put("tID", to).put("tT", 1).put("cT", type).put("m", text)).getJSONObject("message").getString("messageID");
        // The row alone is not enough. The check also requires the text part to be present and to
        // equal what was sent.
        Harness.waitFor("the message here", () -> Message.getMessageForMessageID(id) != null && Message.getMessageForMessageID(id).getMessageText() != null
                && text.equals(Message.getMessageForMessageID(id).getMessageText().getMsgData()));
        return Message.getMessageForMessageID(id);
    }

    @Test
    public void aPostIsWrittenInColourAndSentToAPersonAndAGroup() {
        MainActivity main = More.online();
        Utility.launchPostOrNoteWindow(main, null, 1);
        UpdatePostOrNoteMessageCompActivity write = More.next(main, UpdatePostOrNoteMessageCompActivity.class);
        java.util.Set<Integer> looks = new java.util.HashSet<>();
        for (int id : new int[]{R.id.action_bold, R.id.action_italic, R.id.action_underline, R.id.action_strikethrough}) {
            // Collects the drawable resource id of each formatting button. Four distinct ids mean
            // that the four buttons show four different images.
            looks.add(Shadows.shadowOf(((android.widget.ImageButton) write.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(4, looks.size());
        editor(write).setHtml("<p>Quarterly plan is out</p>");
        write.findViewById(R.id.action_txt_color).performClick();
        // The colour button opens a dialog, which More.ok closes with its positive button.
        More.ok();
        // menu_next moves from writing to choosing recipients in SendToCompActivity.
        More.menu(write, R.id.menu_next);
        SendToCompActivity sendTo = More.next(write, SendToCompActivity.class);
        final View pager = sendTo.findViewById(R.id.viewpager);
        // Waits until the pager lists both recipients before ticking them.
        Harness.waitFor("the people", () -> More.texts(pager).contains("Sample User") && More.texts(pager).contains("General"));
        assertTrue(tick((ViewGroup) pager, "Sample User"));
        assertTrue(tick((ViewGroup) pager, "General"));
        sendTo.findViewById(R.id.btnSend).performClick();
        Harness.waitFor("the post in both chats", () -> More.chat(More.SAMPLE, false).contains("Quarterly plan is out")
                && More.chat(More.GENERAL, true).contains("Quarterly plan is out"));
        // The group's copy is stored with content type 8, the type that arrived uses below for a
        // post.
        assertTrue(More.chat(More.GENERAL, true).contains("\"cT\":8"));
    }

    @Test
    public void anEmptyNoteIsNotSent() {
        MainActivity main = More.main();
        Utility.launchPostOrNoteWindow(main, null, 2);
        UpdatePostOrNoteMessageCompActivity write = More.next(main, UpdatePostOrNoteMessageCompActivity.class);
        More.menu(write, R.id.menu_next);
        // An empty note is stopped with a toast and never opens the recipient screen.
        assertEquals(write.getString(R.string.empty_note_msg), More.toast());
        assertTrue(!More.started(write, SendToCompActivity.class));
    }

    @Test
    public void aPostIsReadCommentedAndLiked() throws Exception {
        MainActivity main = More.online();
        // The post arrives from the other user as content type 8 and is stored before the screen
        // is opened on it.
        Message post = arrived(More.SAMPLE, More.DEMO, 8, "<p>Team lunch on Friday?</p>");
        UserCommunicationActivity.openPostOrNoteWindow(main, post);
        UpdatePostOrNoteMessageCompActivity read = More.next(main, UpdatePostOrNoteMessageCompActivity.class);
        final ListView comments = (ListView) read.findViewById(R.id.listViewPostComments);
        // Row 0 of the comments list is the post itself, and comments follow from row 1.
        View header = comments.getAdapter().getView(0, null, comments);
        assertTrue(More.texts(header), More.texts(header).contains("Team lunch on Friday?"));

        ((EditText) read.findViewById(R.id.comment_edit_text)).setText("Count me in");
        read.findViewById(R.id.button_send_comment).performClick();
        Harness.waitFor("the comment listed", () -> comments.getAdapter().getCount() > 1
                && More.texts(comments.getAdapter().getView(1, null, comments)).contains("Count me in"));

        header.findViewById(R.id.tvLikes).performClick();
        // Clicking the likes count shows a list dialog, and its first item likes the post. The
        // server then records aRAct 1 in that chat.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Harness.waitFor("the like on the server", () -> More.chat(More.SAMPLE, false).contains("\"aRAct\":1"));
    }

    @Test
    public void aNoteIsEdited() throws Exception {
        MainActivity main = More.online();
        // This is a note sent by the demo user with content type 9, and the edit button makes it
        // editable.
        Message note = arrived(More.DEMO, More.SAMPLE, 9, "<p>Draft agenda</p>");
        UserCommunicationActivity.openPostOrNoteWindow(main, note);
        UpdatePostOrNoteMessageCompActivity edit = More.next(main, UpdatePostOrNoteMessageCompActivity.class);
        edit.findViewById(R.id.fabButtonEditNote).performClick();
        editor(edit).setHtml("<p>Final agenda</p>");
        // menu_send saves the edit, which is then checked on the server, and the screen finishes.
        More.menu(edit, R.id.menu_send);
        Harness.waitFor("the note changed on the server", () -> More.chat(More.SAMPLE, false).contains("Final agenda"));
        assertTrue(edit.isFinishing());
    }
}
