// Stand-in for Fabric (not served by any registry): starts crash-reporting kits. Plain stand-in; it starts
// nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return INSTANCE;
    }
}
