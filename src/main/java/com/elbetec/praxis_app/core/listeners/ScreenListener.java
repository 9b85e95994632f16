/*
 * Tracks whether the screen is on from screen on/off broadcasts, keeping the state in a static
 * flag. It republishes that state as a screen_backlight message on the app message bus.
 */
package com.elbetec.praxis_app.core.listeners;

import common.ServiceLocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

public class ScreenListener extends BroadcastReceiver {
    private static final String TAG = "MyApplication";
    /**
     * Shared static flag, assumed on until the first screen-off broadcast arrives.
     */
    public static boolean isScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) return;

        // Other actions leave the flag unchanged but still post the current state.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
        }

        Log.d(TAG, "screen is " + (isScreenOn ? "on" : "off"));
        AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);

        bus.post(new AppMessageEvent(isScreenOn ? "on" : "off").type("screen_backlight"));
    }
}
