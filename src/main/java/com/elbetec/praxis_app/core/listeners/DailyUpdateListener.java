/*
 * Runs every registered Handler whenever its alarm broadcast arrives. start schedules an inexact
 * repeating RTC_WAKEUP alarm aimed at this receiver, first due now and then about daily. onReceive
 * calls update, which invokes each handler in the static map. Handlers are registered by class
 * through setHandler.
 */
package com.elbetec.praxis_app.core.listeners;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class DailyUpdateListener extends BroadcastReceiver {
    /**
     * The value is in milliseconds, so this means a one day interval. Inexact repeating lets
     * the system shift or batch it.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_DAY;
    private static final int REQUEST_CODE = 0;
    /**
     * Holds at most one handler per class; a later setHandler for a class already present keeps
     * the first handler and never calls the new factory.
     */
    private static final Map<Class<? extends Handler>, Handler> handlers = new HashMap<>();

    private static boolean hasBeenStarted = false;

    public interface Handler {
        void update(Context context);
    }

    @FunctionalInterface
    public interface HandlerFactory<T extends Handler> {
        T create();
    }

    public static <T extends Handler> void setHandler(
            Class<T> target,
            HandlerFactory<T> createHandler
    ) {
        if (!handlers.containsKey(target)) {
            handlers.put(target, createHandler.create());
        }
    }

    /**
     * Only the first call while the static flag is false schedules the alarm; later calls return
     * at once.
     */
    static void start(Context context) {
        if (hasBeenStarted) {
            return;
        }
        hasBeenStarted = true;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE
        );

        Intent intent = new Intent(context, DailyUpdateListener.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                0
        );

        // Passing the current time as the trigger makes the first broadcast due right away.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                INTERVAL,
                pendingIntent
        );
    }

    public static void update(Context context) {
       for (Handler handler : handlers.values()) {
           handler.update(context);
       }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       update(context);
    }
}
