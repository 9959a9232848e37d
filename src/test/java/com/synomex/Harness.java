package com.synomex;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the replacement server, started once per JVM, and waits on the app's background work. */
public final class Harness {
    public static final int PORT;
    public static final String URL;

    static {
        try {
            PORT = StubServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        URL = "http://127.0.0.1:" + PORT;
        // the one setting that points the hard-coded outside addresses (syncOS, public IP, search) at this machine
        System.setProperty("synomex.outside.url", URL);
    }

    private Harness() {
    }

    public static StubServer server() {
        return StubServer.get(PORT);
    }

    /** Idles the main looper until the condition holds, for at most 90 s (the first sign-in in a JVM warms up for ~25 s, longer on a slow machine). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that the given one started last, built and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // a previous test's late forced log-out may still relaunch the launcher (NEW_TASK|CLEAR_TASK) in this one
        while (intent != null && type != DashboardActivity.class && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                && DashboardActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + ", started: " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Signs a one-team user in through the app's start (terms, e-mail, password screens); waits for the token and the first sync; returns the MainActivity intent. */
    public static Intent signIn(String email, String password) {
        final boolean[] synced = {false};
        final com.synomex.synchronizer.SynchronizerBase sync = com.synomex.synchronizer.MainSynchronizer.sharedInstance();
        sync.addStateListner(new com.synomex.synchronizer.ISynchronizerStateListner() {
            public void synchronizerStart(com.synomex.synchronizer.SynchronizerBase s) {
            }

            public void synchronizerStateChange(com.synomex.synchronizer.SynchronizerBase s) {
            }

            public void synchronizerFinish(com.synomex.synchronizer.SynchronizerBase s) {
                synced[0] = true;
                s.removeStateListner(this);
            }
        });
        Activity start = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        if (!new com.synomex.pref.SynomexPref(start).isAcceptedEULA()) {
            start = next(start, TermsAndConditionActivity.class);
            start.findViewById(R.id.accept_button).performClick();
        }
        final SignupAppCompActivity signup = next(start, SignupAppCompActivity.class);
        ((android.widget.TextView) signup.findViewById(R.id.etEmail)).setText(email);
        signup.nextButton.performClick();
        waitFor("the password step", () -> signup.findViewById(R.id.etPassword).isShown());
        ((android.widget.TextView) signup.findViewById(R.id.etPassword)).setText(password);
        while (Shadows.shadowOf(signup).getNextStartedActivity() != null) {
            // only the screen that the sign-in starts counts
        }
        signup.nextButton.performClick();
        final com.synomex.pref.SynomexPref pref = new com.synomex.pref.SynomexPref(signup);
        try {
            waitFor("sign-in and the first sync", () -> synced[0] && !pref.getToken().isEmpty() && Shadows.shadowOf(signup).peekNextStartedActivity() != null
                    && !com.synomex.model.AuthenticatedUser.currentUser().shouldShowSplashScreen());
        } catch (AssertionError e) {
            com.synomex.model.AuthenticatedUser user = com.synomex.model.AuthenticatedUser.currentUser();
            throw new AssertionError(e.getMessage() + ": synced " + synced[0] + ", token " + pref.getToken() + ", next " + Shadows.shadowOf(signup).peekNextStartedActivity()
                    + ", contacts synced " + (user == null ? null : user.getContactSyncTime()) + ", groups since " + pref.getGroupUpdatesSinceDate());
        }
        return Shadows.shadowOf(signup).getNextStartedActivity();
    }

    /** Lets the work queued on the app's dispatch queues (a previous test's sync among it) run out. */
    public static void drain() {
        // the previous test's sync chain ends first: its late steps would run in this test
        try {
            Field f = com.synomex.synchronizer.MainSynchronizer.class.getDeclaredField("instance");
            f.setAccessible(true);
            com.synomex.synchronizer.SynchronizerBase sync = (com.synomex.synchronizer.SynchronizerBase) f.get(null);
            idleWhile(() -> sync != null && sync.isSyncInProgress(), 15000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        java.util.concurrent.CountDownLatch tasks = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
        com.synomex.backgroundtask.DispatchQueue[] queues = {com.synomex.service.ChatManager.syncQueue, com.synomex.service.ChatManager.taskQueue,
                com.synomex.service.ChatManager.chatMsgQueue, com.synomex.service.ChatManager.dbQueue, com.synomex.service.ChatManager.storageQueue,
                com.synomex.service.ChatManager.kinsisLogQueue, com.synomex.service.ChatManager.resetPwdQueue, com.synomex.service.ChatManager.syncHtmlQueue,
                com.synomex.service.ChatManager.unreadCountQueue};
        try {
            tasks.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int round = 0; round < 2; round++) {
            // the AsyncTasks on the thread pool (REST requests, list loads) end, and their replies run on this test's main looper
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            idleWhile(() -> pool.getActiveCount() > 0 || !pool.getQueue().isEmpty(), 30000);
            ShadowLooper.idleMainLooper();
            for (com.synomex.backgroundtask.DispatchQueue queue : queues) {
                java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
                queue.postRunnable(done::countDown);
                try {
                    done.await(10, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Idles the main looper while the work goes on, for at most that long; unlike waitFor, running out of time is no failure. */
    private static void idleWhile(BooleanSupplier busy, long millis) {
        try {
            for (long end = System.currentTimeMillis() + millis; busy.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the app's singletons that keep the previous test's application and database. */
    public static void resetSingletons() {
        drain();
        // a provider that the previous test's late work asked for between the tests is bound to that test's application and database
        org.robolectric.shadows.ShadowContentResolver.reset();
        // each Robolectric sandbox has its own Harness and server: the app must talk to this one
        System.setProperty("synomex.outside.url", URL);
        try {
            // the previous test's socket goes, and the server starts again from its seed
            Field instance = com.synomex.socketio.SocketIOFactory.class.getDeclaredField("instance");
            instance.setAccessible(true);
            com.synomex.socketio.SocketIOFactory factory = (com.synomex.socketio.SocketIOFactory) instance.get(null);
            if (factory != null && factory.socket != null) {
                factory.socket.off();
                factory.socket.close();
            }
            server().reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (Class<?> c : new Class<?>[] {com.synomex.socketio.SocketIOFactory.class, com.synomex.service.ChatManager.class,
                com.synomex.gcm.GCMManager.class, com.synomex.emoji.EmojiIconManager.class, Foreground.class,
                com.synomex.synchronizer.RefreshTokenV2Task.class, com.synomex.synchronizer.ContactSynchronizer.class,
                com.synomex.model.AuthenticatedUser.class, com.synomex.synchronizer.MainSynchronizer.class,
                com.synomex.synchronizer.MessageSynchronizer.class, com.synomex.synchronizer.GenericClientEventSynchroniser.class,
                com.synomex.service.UserManager.class, com.synomex.service.IntegrationManager.class, com.synomex.model.NotificationManager.class,
                com.synomex.service.GroupManager.class, com.synomex.service.ContactManager.class,
                com.synomex.broadcastreceiver.UserRoleChangeReceiver.DialogManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // the instance, or the synchronisers' map, built with the previous test's application
                if (Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getName().equals("synchroniserMap"))) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // App.onCreate of this test ran before the reset
        Foreground.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Signs the user in (signIn) and builds the main screen that follows, its socket connected. */
    public static MainActivity signedIn(String email, String password, final String userId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(email, password)).setup().get();
        final com.synomex.socketio.SocketIOFactory socket = com.synomex.socketio.SocketIOFactory.getInstance();
        socket.retryConnect();
        waitFor("the socket", () -> socket.isSocketIOConnected() && server().online(userId));
        return main;
    }

    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown child of the list whose texts contain the text, or null. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    /** The visible texts under the view, each in brackets. */
    public static String texts(View v) {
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
