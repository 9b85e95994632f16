package com.elbetec.praxis_app.core.firebase;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.google.firebase.messaging.FirebaseMessaging;

import common.ServiceLocator;

import storage.PreferenceStore;

/**
 * Keeps the push registration in step with the backend: remembers whether the current push token
 * has reached the server, and hands the token to the app when it has to be sent.
 */
public class GcmManager {
    private static final String TAG = "gcm:";
    private static final String SENT_KEY = "gcm_registration_sent_to_server";
    /**
     * Only one instance exists, so the push-token listener is subscribed just once.
     */
    private static GcmManager instance;

    private GcmManager() {
        // The app posts "push_token_updated" once the server accepted the token.
        MyApplication.instance.disposables.add(ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(event -> event.message.equals("push_token_updated"))
                .subscribe(event -> storeRegistrationIsSentToServer(true),
                        error -> Log.e(TAG, "error in push token listener: " + error.getMessage())));
    }

    /**
     * synchronized so two first callers cannot each build an instance and subscribe twice.
     */
    public static synchronized GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    public boolean isRegistrationSentToServer() {
        // Before any acceptance by the server the flag reads false, so a sync goes ahead.
        return PreferenceStore.getPreferences().getBoolean(SENT_KEY, false);
    }

    /**
     * Only the "push_token_updated" event sets this to true here. Passing false makes the next
     * non-forced sync send the token again.
     */
    public void storeRegistrationIsSentToServer(boolean sent) {
        PreferenceStore.getPreferences().edit().putBoolean(SENT_KEY, sent).apply();
    }

    /**
     * Asks Firebase for the current token and sends it unless it has reached the server already;
     * force sends it anyway.
     */
    public void syncRegistrationId(boolean force) {
        if (!force && isRegistrationSentToServer()) {
            return;
        }
        // The token arrives asynchronously; the sent flag is not touched here but when the
        // server's acceptance is posted.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                MyApplication.instance.updatePushToken(task.getResult());
            } else {
                Log.e(TAG, "cannot get push token");
            }
        });
    }
}
