package com.synomex;

/** The app under test (robolectric.properties): the previous test's singletons are dropped before App.onCreate builds them again. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Harness.resetSingletons();
        super.onCreate();
    }
}
