/*
 * Provides one process-wide holder for two preference stores: a plain store named by the
 * "shared_preferences_name" string entry (or "main"), and an encrypted store that is created only
 * on first request. getInstance(Context) must run before the no-argument getInstance, which throws
 * otherwise. One shared lock guards both the creation of the instance and the setup of the
 * encrypted store. Encrypted setup retries on security or I/O failures and finally throws.
 */
package com.elbetec.praxis_app.core.services;

import common.Strings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SharedPreferencesService {

    private static final String TAG = "SharedPreferencesService:";
    /**
     * With 3 attempts, the code sleeps after the first and second failures, and the third failure
     * throws.
     */
    private static final int MAX_INIT_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 100; // 100ms wait between attempts

    // Singleton logic
    private static volatile SharedPreferencesService sInstance;
    /**
     * The same lock serves singleton creation and encrypted-store setup, so the two never run at
     * once.
     */
    private static final Object sLock = new Object();

    private final Context appContext;
    private final SharedPreferences sharedPreferences;
    // Non-final to allow for lazy and retryable initialization.
    private volatile EncryptedSharedPreferences encryptedSharedPreferences;

    /**
     * Gets the singleton instance of the SharedPreferencesService.
     * This method is thread-safe.
     */
    public static SharedPreferencesService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    // Only the application context is kept, so an Activity passed in is not held
                    // by this long-lived object.
                    sInstance = new SharedPreferencesService(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
    /**
     * No Context is available here to create the instance, so getInstance(Context) must have been
     * called earlier.
     */
    public static SharedPreferencesService getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SharedPreferencesService is not initialized.");
        }
        return sInstance;
    }

    // Private constructor; use getInstance().
    private SharedPreferencesService(Context context) {
        // Always use the application context.
        this.appContext = context.getApplicationContext();

        // If the Strings lookup has no entry for this key, the file name "main" is used.
        String preferencesName = Strings.has("shared_preferences_name") ? Strings.get("shared_preferences_name") : "main";
        this.sharedPreferences = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // DO NOT initialize encrypted prefs here. Let it be lazy.
        this.encryptedSharedPreferences = null;
    }

    /**
     * Lazily gets the EncryptedSharedPreferences instance with built-in retry logic.
     * Initialization is synchronized to be thread-safe.
     */
    public EncryptedSharedPreferences getEncryptedSharedPreferences() {
        // Double-checked locking
        if (encryptedSharedPreferences == null) {
            synchronized (sLock) {
                if (encryptedSharedPreferences == null) {
                    // The field is assigned only when creation succeeds, so a break always leaves
                    // it non-null.
                    for (int i = 0; i < MAX_INIT_RETRIES; i++) {
                        try {
                            Log.d(TAG, "Initializing EncryptedSharedPreferences (Attempt " + (i + 1) + ")...");
                            MasterKey masterKey = new MasterKey.Builder(appContext)
                                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                    .build();

                            // Keys use AES256-SIV, which is deterministic, so the same key name is
                            // stored the same way on every lookup. Values use AES256-GCM.
                            this.encryptedSharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                                    appContext,
                                    "mksesp",
                                    masterKey,
                                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                            );

                            // If successful, break out of the loop
                            Log.d(TAG, "EncryptedSharedPreferences initialized successfully.");
                            break;

                        } catch (GeneralSecurityException | IOException e) {
                            Log.w(TAG, "Attempt " + (i + 1) + " failed: " + e.getMessage());
                            if (i < MAX_INIT_RETRIES - 1) {
                                try {
                                    Thread.sleep(RETRY_DELAY_MS);
                                } catch (InterruptedException interruptedException) {
                                    // After an interrupt, the status is restored but the loop
                                    // still goes on to the next attempt.
                                    Thread.currentThread().interrupt(); // Restore the interrupted status
                                }
                            } else {
                                // All retries failed. Log as FATAL and throw an exception.
                                Log.e(TAG, "FATAL: Could not initialize EncryptedSharedPreferences after " + MAX_INIT_RETRIES + " attempts.", e);
                                // The field stays null when this throws, so a later call runs the
                                // full retry cycle again.
                                throw new RuntimeException("Failed to initialize secure storage after all retries", e);
                            }
                        }
                    }
                }
            }
        }
        // The failure path throws, so any value returned here is non-null.
        return encryptedSharedPreferences;
    }

    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }
}
