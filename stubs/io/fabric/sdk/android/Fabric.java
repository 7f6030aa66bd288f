package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric's kit starter (crash reporting is not rebuilt): it starts nothing and sends nothing. */
public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
