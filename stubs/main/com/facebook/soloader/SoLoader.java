// Stand-in for com.facebook.soloader.SoLoader: on a device it finds the app's native libraries in
// the installed APK; the host has no such install, and the Yoga stand-in loads its own natives.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static boolean initialized;

    /**
     * This only sets the flag, unlike SoLoader's own init, which prepares native library lookup.
     */
    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
