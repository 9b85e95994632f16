package com.elbetec.praxis_app.account;

import android.content.SharedPreferences;

import com.elbetec.praxis_app.MyApplication;

import storage.PreferenceStore;

/**
 * Whether a user is logged in on this device, and the account's credentials. Both live in the
 * app's preferences, so clearing those at logout logs out.
 */
public class AccountInfo {

    private static final String LOGGED_IN = "pa_logged_in";
    private static final String USER_ID = "pa_cred_user_id";
    private static final String TOKEN = "pa_cred_token";
    private static final String MOBILE_ID = "pa_cred_mobile_id";

    /**
     * One shared instance; every call reads the preferences again, so it holds no state of its
     * own.
     */
    private static final AccountInfo INSTANCE = new AccountInfo();

    public static AccountInfo getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceStore.getSharedPreferences(MyApplication.getAppContext());
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean(LOGGED_IN, false);
    }

    public void logIn() {
        // apply writes to disk later, but a read right after already sees the new value.
        prefs().edit().putBoolean(LOGGED_IN, true).apply();
    }

    /** The stored credentials; empty values while none are stored. */
    public UserCredentials getCredentials() {
        SharedPreferences prefs = prefs();
        // Missing keys read as "" rather than null.
        return new UserCredentials(prefs.getString(USER_ID, ""), prefs.getString(TOKEN, ""), prefs.getString(MOBILE_ID, ""));
    }

    /**
     * Takes any boolean key of the same preferences, so it can also set LOGGED_IN.
     */
    public void setPref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void setCredentials(UserCredentials credentials) {
        // One edit, so the three values are stored together.
        prefs().edit()
            .putString(USER_ID, credentials.getUserId())
            .putString(TOKEN, credentials.getToken())
            .putString(MOBILE_ID, credentials.getMobileId())
            .apply();
    }
}
