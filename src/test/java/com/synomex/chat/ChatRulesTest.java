/*
 * Checks the rules the app follows when sending, under Robolectric, against the server reached
 * through Chat. Each test signs in and opens the conversation seeded with ann's "Hi me", then
 * drives the real send button and socket. sendOffline takes the socket down before the click, so
 * the message is only stored on this phone. pending reads that message back from the app's content
 * provider by its text, and annsChat lists what the server holds for ann's one-to-one chat with
 * me. After the socket reconnects, a sync must deliver the message and mark it sent, while a
 * failed upload waits for its row's own retry.
 */
package com.synomex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.Harness;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.Message;
import com.synomex.socketio.SocketIOFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The rules that sending rests on: a send while disconnected, a duplicate acknowledged as sent, a file that fails to upload. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Recreated before each test, so every test starts from a fresh server state built in setUp.
     */
    private Chat chat;
    private Chat.Other ann;
    private UserCommunicationActivity conversation;

    @Before
    public void setUp() throws Exception {
        chat = new Chat();
        chat.say(chat.ann, chat.me, false, "Hi me");
        // ann's socket is opened after her message exists, and tests await the events pushed to
        // her on it; tearDown closes it.
        ann = chat.new Other("ann", chat.ann);
        conversation = Chat.open(chat.signIn(), "Hi me");
    }

    @After
    public void tearDown() {
        ann.socket.close();
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    /** Sends the text while the socket is down; returns the id of the message kept pending. */
    private String sendOffline(String text) {
        // typed while connected: a typing status sent while down would connect the socket again
        ((TextView) conversation.findViewById(R.id.msg_edit_text)).setText(text);
        final SocketIOFactory socket = SocketIOFactory.getInstance();
        socket.disconnect();
        // Waiting until the socket reports itself down makes the click take the offline path
        // instead of racing the disconnect.
        Harness.waitFor("the socket down", () -> !socket.isSocketIOConnected());
        conversation.findViewById(R.id.buttonSendMessageNow).performClick();
        // Polled because the click stores the message asynchronously; the id comes from the stored
        // row, not from the server.
        Harness.waitFor("the message saved", () -> pending(text) != null);
        return pending(text).getMessageId();
    }

    private static Message pending(String text) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.gwcc.database/ChatMessageText"), new String[]{"chatMessageTextId"},
                "message_content = ?", new String[]{text}, null);
        try {
            // Only the first row whose content equals the text is used, so each test sends a text
            // that no other message carries; null when no row matches.
            return c.moveToFirst() ? Message.getMessageForMessageID(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private String annsChat() {
        try {
            // Read as ann with targetType 1, her one-to-one chat with me; JSON failures become
            // assertion errors so lambdas and tests need not declare them.
            return chat.as(chat.ann, "getChatMessagesV3", new JSONObject().put("targetID", chat.me).put("targetType", 1)).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void syncOnceConnected() {
        final SocketIOFactory socket = SocketIOFactory.getInstance();
        // Sync is started only once the socket is seen back up, so the pending message goes out
        // over a live connection.
        Harness.waitFor("the socket back", socket::isSocketIOConnected);
        App.startSync();
    }

    @Test
    public void aSendWhileDisconnectedStaysPendingAndGoesWithTheNextSync() {
        String id = sendOffline("Offline note");
        // A syncDateTime of 0 is the local mark of a message not yet acknowledged.
        assertEquals(0, pending("Offline note").getSyncDateTime());
        assertFalse(annsChat().contains(id));

        syncOnceConnected();
        ann.await("newChatMessages", "Offline note");
        Harness.waitFor("the sent mark", () -> pending("Offline note").getSyncDateTime() > 0);
    }

    @Test
    public void aDuplicateOfAMessageTheServerHasIsAcknowledgedAsSent() throws Exception {
        String id = sendOffline("Sent twice");
        // the first send reached the server, its acknowledgement did not reach the app
        chat.as(chat.me, "sendNewChatMessageV2", new JSONObject().put("mID", id).put("tID", chat.ann).put("tT", 1).put("cT", 0).put("m", "Sent twice"));

        syncOnceConnected();
        Harness.waitFor("the sent mark", () -> pending("Sent twice").getSyncDateTime() > 0);
        String server = annsChat();
        // Equal first and last positions mean the id is not listed twice after the retry.
        assertEquals(server.indexOf(id), server.lastIndexOf(id));
    }

    @Test
    public void aFileThatFailsToUploadIsNotSentUntilItsRetry() throws Exception {
        // Expiring the tokens first makes the upload request fail.
        Harness.server().expireTokens();
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "report.txt");
        Files.write(file.toPath(), "Quarterly report".getBytes("UTF-8"));
        conversation.findViewById(R.id.buttonSendMessage).performClick();
        // Running the main looper shows the attachment dialog before its file button is pressed.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_file).performClick();
        Chat.answer(conversation, new Intent().setData(Uri.fromFile(file)));

        final RecyclerView list = conversation.findViewById(R.id.chat_msg_list);
        // A visible upload button on the file's row is how the screen marks the failed upload.
        Harness.waitFor("the failed upload", () -> Harness.row(list, "report.txt") != null
                && Harness.row(list, "report.txt").findViewById(R.id.uploadOrDownload_button).getVisibility() == View.VISIBLE);
        // Content type 7 is the type the retry later delivers to ann, so its absence shows the
        // file was not sent.
        assertFalse(annsChat().contains("\"cT\":7"));

        // a request renews the expired token, then the row's button uploads again
        final com.synomex.pref.SynomexPref pref = new com.synomex.pref.SynomexPref(conversation);
        final String expired = pref.getToken();
        App.startSync();
        // Waiting for a stored token different from the expired one makes the retry use the
        // renewed token.
        Harness.waitFor("a new token", () -> !expired.equals(pref.getToken()));
        Harness.row(list, "report.txt").findViewById(R.id.uploadOrDownload_button).performClick();
        ann.await("newChatMessages", "\"contentType\":7");
    }
}
