package com.elbetec.praxis_app.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.elbetec.praxis_app.MyApplication;

/**
 * The app's notifications in the status bar.
 */
public class NotificationBuilder {

    private static NotificationBuilder instance;

    public static synchronized NotificationBuilder getInstance() {
        if (instance == null) {
            instance = new NotificationBuilder();
        }
        return instance;
    }

    /** Removes every notification of the app from the status bar, e.g. once its message is opened. */
    public void clearMessages() {
        ((NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
