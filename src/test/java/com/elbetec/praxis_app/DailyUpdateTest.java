/*
 * Registers a counting handler with DailyUpdateListener twice for one class, then sends the
 * listener's broadcast. Exactly one recorded update shows that the second registration was ignored
 * and that the broadcast ran the registered handler.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elbetec.praxis_app.core.listeners.DailyUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailyUpdateTest {

    /**
     * Static so that instances the listener creates can record into it; it is never cleared.
     */
    static final List<Context> updates = new ArrayList<>();

    static class Counting implements DailyUpdateListener.Handler {
        @Override
        public void update(Context context) {
            updates.add(context);
        }
    }

    @Test
    public void theAlarmsBroadcastRunsEachHandlerOnce() {
        DailyUpdateListener.setHandler(Counting.class, Counting::new);
        DailyUpdateListener.setHandler(Counting.class, () -> {
            throw new AssertionError("a class's first handler stays");
        });
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, DailyUpdateListener.class));
        // Delivers the queued broadcast on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.size());
    }
}
