/*
 * Posts the app's text notifications to the status bar through one shared instance, whose counter
 * gives each notification its own id. notify creates the channel where the platform needs one and
 * builds an expandable notification that is cancelled on tap. With a launch intent it attaches a
 * pending intent keyed by the same id; clearMessages removes them all.
 */
package com.elbetec.praxis_app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;

import common.Strings;

/**
 * The app's notifications in the status bar.
 */
public class NotificationBuilder {

    /**
     * Channel id used both to create the channel and to build each notification; on Android 8 and
     * later a notification is only shown on a channel that exists.
     */
    private static final String CHANNEL = "praxis_app";
    private static NotificationBuilder instance;
    /**
     * Id of the last notification posted; it starts at 0, so the first id is 1, and only notify
     * changes it.
     */
    private int lastId;

    /**
     * synchronized keeps two threads from each creating an instance with its own separate id
     * counter.
     */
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

    /** Shows the message in the status bar; a tap opens the launch intent's screen (without one, nothing). */
    public void notify(String message, Intent launchIntent, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8 on; creating one that already exists leaves it in place,
        // so doing this on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, Strings.get("app_name"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.praxis)
                .setContentTitle(Strings.get("app_name"))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        // A new id per call makes each message a separate notification instead of replacing the
        // previous one.
        lastId++;
        if (launchIntent != null) {
            // The context may not be an activity, and starting an activity from outside one needs
            // a new task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id as request code keeps the pending intents of different notifications apart,
            // which FLAG_UPDATE_CURRENT would otherwise merge. Android 12 and later require
            // FLAG_IMMUTABLE or FLAG_MUTABLE.
            builder.setContentIntent(PendingIntent.getActivity(context, lastId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(lastId, builder.build());
    }
}
