package com.synomex;

/** The app under test (robolectric.properties): the previous test's singletons are dropped before App.onCreate builds them again. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Harness.resetSingletons();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // the test's background work ends while its application still exists, not in the next test
        // its socket goes first: reconnects and pushes would start work in the next test
        com.synomex.socketio.SocketIOFactory.getInstance().destroySocketConnection();
        Harness.drain();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        super.onTerminate();
    }
}
