/*
 * Robolectric tests of ForwardActionActivity, the screen that receives text or files shared from
 * other apps and forwarded messages, search results or commands. Each test builds an intent,
 * starts the screen with open, and taps a chat in its recent list with pick. It then confirms the
 * result on the server: by the chat's text, or for files by downloading every media item in the
 * chat through served. Files are real files written to the app's cache, with content that names
 * the file so each download can be matched to its source. The refusal cases check that the screen
 * finishes at once with a toast and no chat is picked.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.synomex.ForwardActionActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/** Text and files shared from another app; messages, search results and commands forwarded. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    /**
     * Points the intent at ForwardActionActivity and runs it through Robolectric's full setup
     * (create, start and resume) before returning it.
     */
    private static ForwardActionActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ForwardActionActivity.class);
        return Robolectric.buildActivity(ForwardActionActivity.class, intent).setup().get();
    }

    /** Taps the Recent row of the chat and confirms. */
    private static void pick(ForwardActionActivity forward, String name, boolean confirm) {
        // Waits for the chat's row to be drawn, taps it and idles the main looper so any
        // confirmation dialog exists before More.ok. Commands are picked with confirm false,
        // because no confirmation is pressed for them.
        final RecyclerView list = (RecyclerView) forward.findViewById(R.id.recentChatList);
        Harness.waitFor("the row of " + name, () -> More.child(list, name) != null);
        More.child(list, name).performClick();
        ShadowLooper.idleMainLooper();
        if (confirm) {
            More.ok();
        }
    }

    private static Uri file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(("rows of " + name + "\n").getBytes("UTF-8"));
        out.close();
        return Uri.fromFile(f);
    }

    /** The contents of the files shared in the demo user's chat, as the server serves them. */
    private static String served(String target, boolean group) {
        StringBuilder out = new StringBuilder();
        try {
            // Takes the first entry of array "F" for a group or "G" otherwise. It then downloads
            // every message that carries an mMD object by its mID; messages without media are
            // skipped.
            JSONObject chat = new JSONObject(More.chat(target, group)).getJSONArray(group ? "F" : "G").getJSONObject(0);
            JSONArray messages = chat.getJSONArray("m");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject media = messages.getJSONObject(i).optJSONObject("mMD");
                if (media != null) {
                    InputStream in = new URL(Harness.URL + "/download?mediaID=" + media.getString("mID")).openStream();
                    // The \A delimiter makes Scanner return the whole stream as a single token.
                    out.append(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any parse or download failure becomes an AssertionError, so the waits that call this
            // cannot simply see a false result.
            throw new AssertionError(e);
        }
        return out.toString();
    }

    /**
     * Produces part1.csv through partn.csv; an n of 0 yields an empty list.
     */
    private static ArrayList<Uri> files(int n) throws Exception {
        ArrayList<Uri> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            list.add(file("part" + i + ".csv"));
        }
        return list;
    }

    @Test
    public void sharedTextGoesToThePickedChat() {
        More.online();
        ForwardActionActivity share = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Minutes of today's call"));
        pick(share, "Sample User", true);
        // After the text reaches the server, the share screen starts MainActivity and finishes.
        Harness.waitFor("the message on the server", () -> More.chat(More.SAMPLE, false).contains("Minutes of today's call"));
        assertTrue(More.started(share, MainActivity.class));
        assertTrue(share.isFinishing());
    }

    @Test
    public void sharedFilesAreUploadedOneMessageEach() throws Exception {
        More.online();
        // A single file arrives as one EXTRA_STREAM Uri with ACTION_SEND; the second share passes
        // two Uris as a list with ACTION_SEND_MULTIPLE.
        ForwardActionActivity one = open(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, file("budget.csv")));
        pick(one, "Sample User", true);
        Harness.waitFor("the file on the server", () -> served(More.SAMPLE, false).contains("rows of budget.csv"));

        ForwardActionActivity several = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files(2)));
        pick(several, "General", true);
        // served downloads again on every call, so each poll sees the files uploaded so far.
        Harness.waitFor("both files in General", () -> served(More.GENERAL, true).contains("rows of part1.csv")
                && served(More.GENERAL, true).contains("rows of part2.csv"));
    }

    @Test
    public void elevenFilesAtOnceAreRefused() throws Exception {
        More.main();
        // Eleven files are refused as soon as the screen is set up, with no chat picked; two files
        // are accepted by the previous test.
        ForwardActionActivity share = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files(11)));
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.error_msg_cannot_shared_more_items), More.toast());
    }

    @Test
    public void withNobodySignedInASharedTextIsRefused() {
        // Nothing signs in first here, so the screen finishes straight away with the
        // not-authenticated toast.
        ForwardActionActivity share = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.error_msg_not_authenticated), More.toast());
    }

    @Test
    public void aMessageIsForwardedToAGroup() {
        More.online();
        ArrayList<Integer> rows = new ArrayList<>();
        // The forward extra carries local row ids (getId of the stored message), looked up here
        // through the message's server ID.
        rows.add((int) Message.getMessageForMessageID("5a8000000000000000000008").getId());
        ForwardActionActivity forward = open(new Intent().putIntegerArrayListExtra("extra_forward_msg_id", rows));
        pick(forward, "General", true);
        Harness.waitFor("the forwarded message", () -> More.chat(More.GENERAL, true).contains("Are we still on for the demo at 11?"));
        assertTrue(forward.isFinishing());
    }

    @Test
    public void aSearchResultAndACommandAreSentToTheChatPicked() {
        More.online();
        // A search result is sent through extra_fwd_msg with content type 0; both it and the
        // command then open UserCommunicationActivity.
        ForwardActionActivity result = open(new Intent().putExtra("extra_fwd_msg", "Welcome text for the new hires").putExtra("extra_content_type", 0));
        pick(result, "General", true);
        Harness.waitFor("the result in General", () -> More.chat(More.GENERAL, true).contains("Welcome text for the new hires"));
        assertTrue(More.started(result, UserCommunicationActivity.class));

        ForwardActionActivity command = open(new Intent().putExtra("extra_fwd_command_msg", "/standup"));
        pick(command, "General", false);
        Harness.waitFor("the command in General", () -> More.chat(More.GENERAL, true).contains("/standup"));
        assertTrue(More.started(command, UserCommunicationActivity.class));
    }
}
