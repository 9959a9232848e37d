/*
 * Robolectric tests of the networking core against the test server that Harness provides. Before
 * each test the singletons are reset and the demo account signs in. After each test the socket is
 * destroyed, so no connection outlives its test. Most tests fire a client event through fire or
 * start a synchronizer, then poll with Harness.waitFor until a listener, a started activity or a
 * database row shows the outcome. The tests cover status codes, Error parsing, token expiry and
 * session end, socket pushes, listener threads, skipped syncs and DispatchQueue ordering.
 */
package com.synomex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.backgroundtask.ContactSynchronizerTask;
import com.synomex.backgroundtask.DispatchQueue;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.GenericClientEventSynchroniser;
import com.synomex.synchronizer.GetMessageDetailsByIDClientEvent;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.synchronizer.WebSocketClientEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The network core against the replacement server: REST replies and errors, the token rules, pushes, queues. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * These ids are package-visible so that ProviderTest can address the same signed-in user.
     */
    static final String DEMO = "5a2000000000000000000001";
    static final String SAMPLE = "5a2000000000000000000002";
    /**
     * A message the server already holds; the first test expects its text to read back as the demo
     * question.
     */
    private static final String SEED_MESSAGE = "5a8000000000000000000008";

    private Application app;

    @Before
    public void setUp() {
        Harness.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
    }

    @After
    public void tearDown() {
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    /** Fires the request and waits for its listener: {error, result}. */
    static Object[] fire(WebSocketClientEvent request) {
        // Slot 2 stays null until the listener runs and is the wait condition. This way a null
        // error in slot 0 can be told apart from a listener that has not been called yet.
        final Object[] result = new Object[3];
        request.setListener((error, process, event) -> {
            result[0] = error;
            result[1] = process;
            result[2] = true;
        });
        request.fire();
        // The wait is labelled with the event's simple class name.
        Harness.waitFor(request.getClass().getSimpleName(), () -> result[2] != null);
        return result;
    }

    @Test
    public void requestSucceedsOrFailsWithTheReplysStatusCode() {
        Object[] ok = fire(new GetMessageDetailsByIDClientEvent(app, SEED_MESSAGE));
        assertNull(ok[0]);
        assertEquals("Are we still on for the demo at 11?", Message.getMessageForMessageID(SEED_MESSAGE).getMessageText().getMsgData());

        // The server answers an unknown id with status 501, and that status becomes the Error's
        // code.
        Error error = (Error) fire(new GetMessageDetailsByIDClientEvent(app, "no-such-message"))[0];
        assertEquals(501, error.getCode());
    }

    @Test
    public void errorReadsAReply() throws Exception {
        // A null reply still yields an Error, with code -1.
        assertEquals(-1, Error.createError(null).getCode());
        // Round trip: an Error turned into JSON and read back keeps code 1101 and message
        // "expired".
        Error back = Error.createError(new Error(1101, "expired").createJSONObject());
        assertEquals(1101, back.getCode());
        assertEquals("expired", back.getMsg());
        // A code nested under errorMessage is read from there, giving 11000.
        assertEquals(11000, Error.createError(new JSONObject("{\"errorMessage\":{\"code\":11000},\"msg\":\"dup\"}")).getCode());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() {
        SynomexPref pref = new SynomexPref(app);
        String before = pref.getToken();
        // With every token expired, the request still ends with no error and the stored token
        // differs from before, which shows a refresh followed by a retry.
        Harness.server().expireTokens();
        Object[] ok = fire(new GetMessageDetailsByIDClientEvent(app, SEED_MESSAGE));
        assertNull(ok[0]);
        assertNotEquals(before, pref.getToken());
    }

    @Test
    public void endedSessionLogsOut() {
        // Drains the activities the sign-in started, so the later peek can only see the one
        // started by the forced logout.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // the screens the sign-in started
        }
        Harness.server().endSessions();
        GetMessageDetailsByIDClientEvent request = new GetMessageDetailsByIDClientEvent(app, SEED_MESSAGE);
        // The listener is empty because the outcome is observed through the started activity and
        // the cleared token.
        request.setListener((error, process, event) -> { });
        request.fire();
        // peek leaves the activity in place, so the next line can still take it with
        // getNextStartedActivity.
        Harness.waitFor("the forced logout", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TextUtils.isEmpty(new SynomexPref(app).getToken()));
    }

    @Test
    public void pushedMessageReachesTheDatabase() throws Exception {
        final SocketIOFactory socket = SocketIOFactory.getInstance();
        socket.retryConnect();
        // Waits until the client is connected and the server also lists DEMO as online, so the
        // push below has a socket to reach.
        Harness.waitFor("the socket", () -> socket.isSocketIOConnected() && Harness.server().online(DEMO));
        // The server acts as SAMPLE and sends a chat message addressed to DEMO. The test then
        // expects a stored message whose sender is SAMPLE.
        Harness.server().as(SAMPLE, "sendNewChatMessageV2",
                new JSONObject().put("mID", "push-1").put("tID", DEMO).put("tT", 1).put("cT", 0).put("m", "Pushed hello"));
        Harness.waitFor("the pushed message", () -> Message.getMessageForMessageID("push-1") != null);
        Message message = Message.getMessageForMessageID("push-1");
        assertEquals(SAMPLE, message.getSender());
        assertEquals("Pushed hello", message.getMessageText().getMsgData());
    }

    @Test
    public void synchronizerTellsItsListenersOnTheMainLooper() {
        // Each entry records whether the callback ran on the main looper, so the expected "[start
        // true, finish true]" means both start and finish did.
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        ContactSynchronizer.getInstance().addStateListner(new ISynchronizerStateListner() {
            public void synchronizerStart(SynchronizerBase s) {
                told.add("start " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void synchronizerStateChange(SynchronizerBase s) {
            }

            public void synchronizerFinish(SynchronizerBase s) {
                told.add("finish " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        new ContactSynchronizerTask().execute(SynchronizerBase.ExecutionMode.LIGHT);
        Harness.waitFor("the contact sync", () -> told.size() == 2);
        assertEquals("[start true, finish true]", told.toString());
    }

    @Test
    public void thePushIdSyncStartedOfflineFinishes() {
        SynchronizerBase sync = GenericClientEventSynchroniser.getInstance(GenericClientEventSynchroniser.GenericSynchroniserClientEventUpdatePushIdentifier);
        // Lets the sync started by sign-in end first, so that its state cannot mix with this run.
        Harness.waitFor("the sign-in's sync", () -> !MainSynchronizer.sharedInstance().isSyncInProgress());
        // A null active network makes the device look offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sync.sync(SynchronizerBase.ExecutionMode.HEAVY);
        // Checked right after sync returns: even offline, the synchronizer is no longer marked in
        // progress.
        assertFalse(sync.isSyncInProgress());
    }

    @Test
    public void aSyncAskedForWhileOneRunsIsSkipped() {
        final SynchronizerBase sync = MainSynchronizer.sharedInstance();
        Harness.waitFor("the sign-in's sync", () -> !sync.isSyncInProgress());
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        sync.addStateListner(new ISynchronizerStateListner() {
            public void synchronizerStart(SynchronizerBase s) {
                told.add("start");
            }

            public void synchronizerStateChange(SynchronizerBase s) {
            }

            public void synchronizerFinish(SynchronizerBase s) {
                told.add("finish");
            }
        });
        sync.sync(SynchronizerBase.ExecutionMode.HEAVY);
        // The second call arrives while the first may still run; the single start and finish
        // expected below show that it was skipped.
        sync.sync(SynchronizerBase.ExecutionMode.HEAVY);
        Harness.waitFor("the sync", () -> told.contains("finish"));
        assertEquals("[start, finish]", told.toString());
    }

    @Test
    public void dispatchQueueRunsPostedWorkInOrder() {
        DispatchQueue queue = new DispatchQueue("testQueue");
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        // Posted first but delayed 50 ms, so the three immediate runnables are expected to run
        // before it.
        queue.postRunnable(() -> done.add("late"), 50);
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            // The appended thread name shows each runnable ran on the thread named after the
            // queue, giving entries such as "1testQueue".
            queue.postRunnable(() -> done.add(n + Thread.currentThread().getName()));
        }
        // Advances the main looper's clock by the 50 ms delay of the first runnable.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Harness.waitFor("the queue", () -> done.size() == 4);
        assertEquals("[1testQueue, 2testQueue, 3testQueue, late]", done.toString());
    }
}
