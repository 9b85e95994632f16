package com.elbetec.praxis_app.account;

import android.content.Context;

import com.elbetec.praxis_app.MyApplication;

/** The account's properties kept on this device, in their own preferences file. */
public class AccountPropertiesSource {

    private static final String PREFS_NAME = "account_properties";

    /** Drops every stored property (logout). */
    public void clean() {
        // Clears only this file, asynchronously through apply.
        MyApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
