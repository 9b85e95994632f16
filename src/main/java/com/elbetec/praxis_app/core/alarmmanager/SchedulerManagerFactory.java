/*
 * Single shared factory that makes a new SchedulerManager on each call, bound to the application
 * context so the manager keeps no activity alive.
 */
package com.elbetec.praxis_app.core.alarmmanager;

import android.content.Context;

public class SchedulerManagerFactory {
    private static final SchedulerManagerFactory INSTANCE = new SchedulerManagerFactory();

    public static SchedulerManagerFactory getInstance() {
        return INSTANCE;
    }

    public SchedulerManager getSchedulerManager(Context context) {
        return new SchedulerManager(context.getApplicationContext());
    }
}
