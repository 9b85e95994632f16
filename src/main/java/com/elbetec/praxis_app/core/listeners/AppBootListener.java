/*
 * Logs and asks the GCM manager singleton to resync its registration id, with true, on every
 * broadcast this receiver gets.
 */
package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.core.firebase.GcmManager;

public class AppBootListener extends BroadcastReceiver {
    private static final String TAG = "AppBootListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "app update received");

        GcmManager.getInstance().syncRegistrationId(true);
    }
}
