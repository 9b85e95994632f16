package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Root check: a device is "Dr. Jane" when its build is signed with test keys, an su binary lies
 * in one of the usual places, or a superuser app is installed.
 */
public class DrJane {
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};
    private static final String[] ROOT_APPS = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser"};

    private final Context context;

    public DrJane(Context context) {
        this.context = context;
    }

    public boolean isDrJane() {
        // The checks run in order, and the first hit decides.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String dir : SU_DIRS) {
            // An su binary counts in any of these directories. A file the app cannot see counts as
            // absent.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        for (String app : ROOT_APPS) {
            try {
                // This throws NameNotFoundException for a package that is not installed, so
                // reaching the return means it is installed.
                context.getPackageManager().getPackageInfo(app, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return new File("/system/app/Superuser.apk").exists();
    }
}
