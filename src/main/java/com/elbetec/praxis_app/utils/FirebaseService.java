package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.BuildConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's analytics events and error reports. Events go to the log; a failed token refresh is
 * also recorded with Crashlytics, since it signs the user out.
 */
public class FirebaseService {
    private static final String TAG = "fb:";

    public void init(Context context) {
        // The version is set once and goes with every later Crashlytics report.
        FirebaseCrashlytics.getInstance().setCustomKey("version", BuildConfig.VERSION_NAME);
        Log.d(TAG, "init for " + context.getPackageName());
    }

    public void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    public void logEvent(String name, Bundle params) {
        // Events are only logged, never sent.
        Log.i(TAG, "event " + name + " " + params);
    }

    public void logEvent(String name, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        logEvent(name, params);
    }

    /** A logout forced on the user, e.g. after the session expired. */
    public void logLogoutAttempt(String appState, String reason) {
        Bundle params = new Bundle();
        params.putString("app_state", appState);
        params.putString("reason", reason);
        logEvent("logout_attempt", params);
    }

    public void logRefreshTokenError(String source) {
        logEvent("refresh_token_error", "source", source);
        // The exception is made here, so its stack trace shows this method, not the place where
        // the refresh failed.
        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("refresh token error: " + source));
    }
}
