/*
 * Tests attachments between two members of a fresh team. The app, signed in as one member, sends
 * files, pictures, a video, a voice note, a cloud-drive file and commands; the other member, on a
 * socket of her own, must get each push, and the server must hand back the same bytes. The last
 * test goes the other way: it uploads media over HTTP as that member and checks that the app
 * downloads it, counts the PDF's pages and opens each file. setUp makes a new Chat per test;
 * openAnn or the viewing test connects the second socket, and tearDown closes it with the app's
 * socket.
 */
package com.synomex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UploadFileActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.model.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Files, pictures and videos, voice notes, cloud drives, commands, viewing media. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    /**
     * Gives each test its own team and members, made in setUp.
     */
    private Chat chat;
    /**
     * The other member's socket client; set by openAnn or by the viewing test, and closed in
     * tearDown.
     */
    private Chat.Other ann;
    private UserCommunicationActivity conversation;

    @Before
    public void setUp() throws Exception {
        chat = new Chat();
    }

    @After
    public void tearDown() {
        // Closes both sockets after each test, ann's client and the app's shared connection, so
        // neither stays open into the next test.
        ann.socket.close();
        com.synomex.socketio.SocketIOFactory.getInstance().destroySocketConnection();
    }

    private void openAnn() throws Exception {
        // Ann's message comes first so that the Recent tab has a row showing its text, which
        // Chat.open looks for; her socket connects before the app signs in.
        chat.say(chat.ann, chat.me, false, "Send me the files");
        ann = chat.new Other("ann", chat.ann);
        conversation = Chat.open(chat.signIn(), "Send me the files");
    }

    /** Picks the attach menu's button; the request it starts is answered with RESULT_OK and the data. */
    private ShadowActivity.IntentForResult attach(int button, Intent data) {
        // The send button opens the attach menu as a dialog; idling the main looper lets it show
        // before getLatestDialog reads it.
        conversation.findViewById(R.id.buttonSendMessage).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return Chat.answer(conversation, data);
    }

    /** The upload screen that the chat started: titled and sent, its result handed back. */
    private void sendFromUploadScreen(String title) {
        // The upload screen is built from the same intent the conversation started, so it sees the
        // same extras. Its result code and data are then handed back through receiveResult, as on
        // a real finish.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(UploadFileActivity.class.getName(), request.intent.getComponent().getClassName());
        UploadFileActivity upload = Robolectric.buildActivity(UploadFileActivity.class, request.intent).setup().get();
        ((TextView) upload.findViewById(R.id.upload_title)).setText(title);
        upload.findViewById(R.id.upload_send).performClick();
        Shadows.shadowOf(conversation).receiveResult(request.intent, Shadows.shadowOf(upload).getResultCode(), Shadows.shadowOf(upload).getResultIntent());
    }

    /** What ann got for a message of that content type: checks the bytes she downloads and returns the message. */
    private JSONObject received(int contentType, byte[] data) throws Exception {
        // await must match both the event name and the content-type key with that number, and
        // returns the last push that matches. Each push is stored as the event, a space, then the
        // JSON, so the message starts at the first brace: for "newChatMessages {...}" that is
        // index 16.
        String pushed = ann.await("newChatMessages", "\"contentType\":" + contentType);
        JSONObject message = new JSONObject(pushed.substring(pushed.indexOf('{')));
        // The media is downloaded with ann's token, as the receiving member.
        assertArrayEquals(data, download(ann.token, message.getString("mediaID")));
        return message;
    }

    private static File file(String name, byte[] data) throws Exception {
        // Files go in the app's external cache directory; a second call with the same name
        // overwrites the earlier content.
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 image is enough; PNG is lossless, so the quality of 100 does not change
        // the bytes.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
        document.open();
        // One paragraph and one page break per page, so pdf(2) gives pages reading Page 1 and Page
        // 2. The viewing test expects a count of two, so the break after the last paragraph adds
        // no empty page.
        for (int i = 1; i <= pages; i++) {
            document.add(new com.lowagie.text.Paragraph("Page " + i));
            document.newPage();
        }
        document.close();
        return out.toByteArray();
    }

    @Test
    public void sendsAFileAPictureAndAVideoThatTheOtherCanDownload() throws Exception {
        openAnn();
        byte[] notes = "Meeting notes".getBytes("UTF-8");
        // A file picked through the file button is sent with no upload screen; the gallery picks
        // below go through that screen with a title.
        attach(R.id.ib_file, new Intent().setData(Uri.fromFile(file("notes.txt", notes))));
        received(7, notes);

        byte[] picture = png();
        attach(R.id.ib_gallery, new Intent().setData(Uri.fromFile(file("photo.png", picture))));
        sendFromUploadScreen("Our office");
        received(1, picture);

        // These bytes are no real film; only the .mp4 name differs in kind from the PNG pick.
        byte[] video = "not really a film".getBytes("UTF-8");
        attach(R.id.ib_gallery, new Intent().setData(Uri.fromFile(file("clip.mp4", video))));
        sendFromUploadScreen("A clip");
        received(2, video);
    }

    @Test
    public void recordsAndSendsAVoiceNote() throws Exception {
        openAnn();
        // the window is on screen; Robolectric does not tell its views, and the recording's clock runs only then
        conversation.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        View microphone = conversation.findViewById(R.id.buttonMicroPhone);
        // Pressing the microphone starts recording. The recorder is then read from
        // AudioRecordingManager's private mRecorder field to learn the output path given to the
        // shadow recorder.
        microphone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Object recorder = Chat.field(com.synomex.service.AudioRecordingManager.getInstance(), "mRecorder");
        String output = Shadows.shadowOf((android.media.MediaRecorder) recorder).getOutputPath();
        byte[] voice = "the sound of a voice".getBytes("UTF-8");
        // The bytes written to that path are what the recording sends, so the note ann downloads
        // can be compared with them.
        Files.write(new File(output).toPath(), voice);
        // Two seconds of looper time pass before release, matching the up event's time of 2000 ms
        // after the down event at 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        microphone.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        received(5, voice);
    }

    @Test
    public void attachesAFileThroughACloudDrive() throws Exception {
        // The drive integration is installed on this team before the app signs in, so the attach
        // menu can offer its button.
        Harness.server().install(chat.team, new JSONObject().put("integrationID", "5593e50dbf730202e5aaf4eb")
                .put("name", "Google Drive").put("label", "Google Drive").put("index", "3").put("sort", 3).put("ver", 1));
        openAnn();
        conversation.findViewById(R.id.buttonSendMessage).performClick();
        // A second of looper time is idled so that the opened menu is showing before the drive
        // button is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        conversation.findViewById(R.id.googleDriveButton).performClick();
        byte[] sheet = "a drive sheet".getBytes("UTF-8");
        // The drive button opens its own menu, so this helper skips the send-button click that
        // attach makes.
        attachFromOpenMenu(R.id.ib_file, new Intent().setData(Uri.fromFile(file("budget.txt", sheet))));
        JSONObject message = received(7, sheet);
        // The whole pushed JSON is the failure message; the file's name must reach mediaMetaData.
        assertEquals(message.toString(), "budget.txt", message.getJSONObject("mediaMetaData").optString("filename"));
    }

    /**
     * Like attach, but for a menu that is already open.
     */
    private void attachFromOpenMenu(int button, Intent data) {
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Chat.answer(conversation, data);
    }

    @Test
    public void runsAnIntegrationCommand() throws Exception {
        openAnn();
        ((TextView) conversation.findViewById(R.id.msg_edit_text)).setText("/note Website");
        conversation.findViewById(R.id.buttonSendMessageNow).performClick();
        ann.await("newChatMessages", "/note Website");
        // The first command is awaited on ann's socket and then in the local store, until the sent
        // message has a sync date.
        Harness.waitFor("the sent mark", () -> {
            Message sent = Message.getMessageForMessageID(lastSentId("/note Website"));
            return sent != null && sent.getSyncDateTime() > 0;
        });
        // a second command whose push comes back before its REST reply is stored as sent by the push
        final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // A task that blocks on the latch stalls ChatManager.taskQueue, so anything posted to it
        // afterwards waits until the latch opens or thirty seconds pass.
        com.synomex.service.ChatManager.taskQueue.postRunnable(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            ((TextView) conversation.findViewById(R.id.msg_edit_text)).setText("/note skip lena");
            conversation.findViewById(R.id.buttonSendMessageNow).performClick();
            Message pending = Message.getMessageForMessageID(lastSentId("/note skip lena"));
            // The server pushes the pending message as sent by me, built from the JSON the app
            // itself would send, while the queue is held.
            Harness.server().as(chat.me, "sendNewChatMessageV2", com.synomex.service.ChatManager.getInstance(conversation).makeSendMessageJSON(pending));
            // The push has arrived once the stored message has a server-received date; it must
            // then also have a sync date, as the first command got.
            Harness.waitFor("the pushed command", () -> Message.getMessageForMessageID(pending.getMessageId()).getServerReceivedDate() > 0);
            assertTrue("stored as sent", Message.getMessageForMessageID(pending.getMessageId()).getSyncDateTime() > 0);
        } finally {
            // Opening the latch in finally frees the queue even when an assertion fails.
            held.countDown();
        }
    }

    private static String lastSentId(String text) {
        // Looks up a stored message's id by its exact text through the app's content provider;
        // null when no row matches, and the cursor is closed either way.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.gwcc.database/ChatMessageText"), new String[]{"chatMessageTextId"},
                "message_content = ?", new String[]{text}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPdfProcessor.class)
    public void viewsAPictureAVideoAndAPdfItsPagesAndFirstPage() throws Exception {
        // Ann logs in on the server for a token; the three files are uploaded and sent before the
        // app signs in, so they are waiting in the conversation.
        JSONObject annLogin = chat.login("ann");
        String token = annLogin.getString("token");
        byte[] picture = png();
        sendAsAnn(1, upload(token, "beach.png", picture), "beach");
        sendAsAnn(2, upload(token, "clip.mp4", "a film".getBytes("UTF-8")), "clip");
        sendAsAnn(7, upload(token, "plan.pdf", pdf(2)), "plan");
        ann = chat.new Other("ann", chat.ann);
        MainActivity main = chat.signIn();
        conversation = Chat.open(main, "ann");
        View pdfRow = downloaded("plan.pdf");
        // The expected count text has two spaces, as the row writes it; the first-page image is
        // awaited next, with ShadowPdfProcessor installed for this test.
        Harness.waitFor("the page count", () -> Harness.texts(pdfRow).contains("2  pages"));
        Harness.waitFor("the first page", () -> ((ImageView) pdfRow.findViewById(R.id.pdfViewer)).getDrawable() != null);
        pdfRow.findViewById(R.id.download_photo_layout).performClick();
        // Opening a PDF or a video starts an intent that wraps the viewing intent in EXTRA_INTENT,
        // whose data path must end with the downloaded file's name.
        Intent open = Shadows.shadowOf(conversation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(open.getData().getPath().endsWith("plan.pdf"));

        downloaded("clip.mp4").findViewById(R.id.download_photo_layout).performClick();
        open = Shadows.shadowOf(conversation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(open.getData().getPath().endsWith("clip.mp4"));

        downloaded("beach.png").findViewById(R.id.download_photo_layout).performClick();
        // A picture opens inside the app, in UserProfileActivity.
        Harness.next(conversation, UserProfileActivity.class);
    }

    /** The row of ann's media message with that file, after its download button fetched the file. */
    private View downloaded(final String name) {
        final RecyclerView list = conversation.findViewById(R.id.chat_msg_list);
        final com.synomex.adapter.MessageAdapterRv adapter = (com.synomex.adapter.MessageAdapterRv) list.getAdapter();
        // A one-element array lets the lambda record the index; the scan keeps the last row whose
        // file has that name, and -1 means none yet.
        final int[] at = {-1};
        Harness.waitFor(name, () -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Message m = (Message) adapter.getItem(i);
                at[0] = m.getMessageFile() != null && name.equals(m.getMessageFile().getFileName()) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Scrolling brings the row into the layout and idling lays it out, so findViewByPosition
        // can return its view.
        list.scrollToPosition(at[0]);
        ShadowLooper.idleMainLooper();
        View row = list.getLayoutManager().findViewByPosition(at[0]);
        row.findViewById(R.id.download_button).performClick();
        // The download is done once the message has a finish date and its file exists on disk.
        Harness.waitFor("the download of " + name, () -> {
            Message m = (Message) adapter.getItem(at[0]);
            return m.getMessageFile().getDownloadFinishDate() > 0 && new File(m.getMessageFile().getPath()).exists();
        });
        // The row is looked up again after the wait rather than reusing the view found before the
        // download.
        return list.getLayoutManager().findViewByPosition(at[0]);
    }

    private void sendAsAnn(int contentType, String mediaId, String id) throws Exception {
        // Sent as ann to me with tT 1, the value say uses when the message is not for a group. The
        // mID is the label followed by a random UUID, for example beach and then the UUID.
        chat.as(chat.ann, "sendNewChatMessageV2", new JSONObject().put("mID", id + UUID.randomUUID()).put("tID", chat.me)
                .put("tT", 1).put("cT", contentType).put("mediaID", mediaId));
    }

    /** Uploads a file as the member with the token, as the app's uploader does; returns its media id. */
    private static String upload(String token, String name, byte[] data) throws Exception {
        // The random UUID sent in the key header is the id that the test later uses as mediaID.
        String id = UUID.randomUUID().toString();
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.URL + "/upload").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        c.setRequestProperty("key", id);
        c.setRequestProperty("filename", name);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // Reading the response completes the request; HttpURLConnection throws here on an error
        // status, so a failed upload fails the test.
        c.getInputStream().close();
        return id;
    }

    private static byte[] download(String token, String mediaId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.URL + "/download").openConnection();
        c.setRequestProperty("token", token);
        c.setRequestProperty("mediaid", mediaId);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
