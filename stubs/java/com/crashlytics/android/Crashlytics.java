// Stand-in for Crashlytics (not served by any registry): a crash-reporting service kit. Plain stand-in;
// it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
