package com.elbetec.praxis_app.core.services;

import storage.PreferenceStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.FirebaseService;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import common.ServiceLocator;

/**
 * Stores strings encrypted with the ChatAndroidKeystore key in normal SharedPreferences, and also
 * migrates values out of the older EncryptedSharedPreferences store named "mksesp".
 */
public class EncryptedSharedPrefService {
    public static final String TAG = "EncryptedSharedPrefService";
    private Context appContext;

    private static volatile EncryptedSharedPreferences instance;
    private final Object lock = new Object();

    public EncryptedSharedPrefService(Context context) {
        appContext = context.getApplicationContext();
    }

    private SharedPreferences getNormalSharedPreferences() {
        return PreferenceStore.getSharedPreferences(appContext);
    }

    /**
     * Creates the old store lazily with double-checked locking. The static field is volatile, but
     * the lock belongs to the instance, so two service instances can race on creation.
     */
    public EncryptedSharedPreferences getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    try {
                        MasterKey keyConfig = new MasterKey.Builder(appContext)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();

                        instance = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                                appContext,
                                "mksesp",
                                keyConfig,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    } catch (GeneralSecurityException | IOException e) {
                        // Log the exception for debugging purposes
                        Log.e(TAG, "Error creating EncryptedSharedPreferences instance", e);
                        // A failed creation leaves the field null, so the next call tries to
                        // create the store again.
                        instance = null; // Ensure instance remains null on error
                    }
                }
            }
        }
        return instance;
    }

    /**
     * A missing key or an invalidated keystore key returns the default; any other value that fails
     * to decrypt returns the stored text as it is, which may be ciphertext or a value saved
     * unencrypted.
     */
    public String getSecureString(String key, String defaultValue) {
        String encryptedBlob = getNormalSharedPreferences().getString(key, null);
        if (encryptedBlob == null) {
            FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
            firebase.logEvent("getSecureString", key, "no_value_found");
            return defaultValue;
        }
        try {

            return ChatAndroidKeystore.decrypt(encryptedBlob, ChatAndroidKeystore.getKey());
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG,
                    "Key was invalidated for key: '" + key + "'. The stored data is unrecoverable. Cleaning up.", e);
            try {
                // Key invalidation is handled here; the old blob can no longer be decrypted with
                // the new key, so it is removed and the default is returned.
                ChatAndroidKeystore.handleKeyInvalidation();
            } catch (Exception cleanupException) {
                Log.e(TAG, "Failed during cleanup after key invalidation for key: '" + key + "'", cleanupException);
            }
            getNormalSharedPreferences().edit().remove(key).apply();
            return defaultValue;

        } catch (Exception e) {

            Log.e(TAG, "Could not decrypt string for key: " + key + ". Returning original stored value.", e);

            String errorReason = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage()
                    : e.getClass().getName();
            FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
            firebase.logEvent("getSecureString", key, "decryption_failed" + errorReason);

            return encryptedBlob;
        }
    }

    /**
     * Migrates a key from the EncryptedSharedPreferences (old system) to the new
     * mechanism.
     * 1. Retrieves the string from EncryptedSharedPreferences using the provided
     * key.
     * (EncryptedSharedPreferences automatically decrypts the value on retrieval).
     * 2. If the string is found, it saves it with saveSecureString.
     * 3. After successful saving in the new system, it removes the key from
     * EncryptedSharedPreferences.
     *
     * @param key The key of the string to migrate.
     * @return true if the migration was successful, false otherwise.
     */
    public boolean migrateKeyFromOldSystem(String key) {
        // Get an instance of the old EncryptedSharedPreferences
        EncryptedSharedPreferences oldSecurePrefs = getInstance();
        Log.d(TAG, "migrateKeyFromOldSystem: " + key);
        if (oldSecurePrefs == null) {
            Log.e(TAG, "Old EncryptedSharedPreferences instance is null. Cannot migrate key: " + key);
            return false;
        }

        // Check if the key exists in the old system before attempting to retrieve
        if (!oldSecurePrefs.contains(key)) {
            Log.i(TAG, "Key '" + key + "' not found in old EncryptedSharedPreferences. No migration needed for this key.");
            // An absent key counts as success, so callers can migrate a key that may never have
            // existed.
            return true;
        }

        String value = null;
        try {
            value = oldSecurePrefs.getString(key, null);
        } catch (Exception e) {
            Log.e(TAG, "Error reading (and decrypting) value from old EncryptedSharedPreferences for key: " + key, e);
            return false;
        }

        if (value != null) {
            Log.d(TAG, "Migrating key: '" + key + "' from old system.");
            // The old entry is removed only after the new save has committed, so a failure keeps
            // the value in at least one store.
            boolean savedSuccessfully = saveSecureString(key, value);

            if (savedSuccessfully) {
                try {
                    // apply() writes asynchronously, so a disk failure after this point goes
                    // unreported and the old key may persist.
                    oldSecurePrefs.edit().remove(key).apply();
                    Log.i(TAG, "Successfully migrated key: '" + key + "' and removed from old system.");
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Key '" + key + "' migrated, but failed to remove from old system.", e);
                    return false;
                }
            } else {
                Log.e(TAG, "Failed to save key: '" + key + "' to new system during migration.");
                return false;
            }
        } else {

            Log.w(TAG, "Key '" + key + "' existed in old prefs but returned null string value. Removing from old system.");
            try {
                oldSecurePrefs.edit().remove(key).apply();
            } catch (Exception e) {
                Log.e(TAG, "Failed to remove key '" + key + "' (with null value) from old system.", e);
                return false; // Data cleanup failed
            }
            return true;
        }
    }

    /**
     * Removes a string from the normal SharedPreferences using the specified key.
     * 
     * @param key The key of the string to remove
     * @return true if the string was removed, false otherwise
     */
    public boolean removeSecureString(String key) {
        try {
            SharedPreferences sharedPreferences = getNormalSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            editor.apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error removing key: " + key + " from normal SharedPreferences", e);
            return false;
        }
    }

    /**
     * Returns true only when the commit succeeds. If encryption fails for a reason other than
     * invalidation, the plain value is saved.
     */
    public boolean saveSecureString(String key, String value) {
        Log.d(TAG, "saveSecureString: " + key);
        String stringToSave = value;
        boolean isEncrypted = false;

        if (value == null) {
            Log.w(TAG, "Attempted to save null value for key: " + key + ". Not saving.");
            return false;
        }

        try {
            stringToSave = ChatAndroidKeystore.encrypt(value, ChatAndroidKeystore.getKey());
            isEncrypted = true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w(TAG,
                    "Key was invalidated, attempting to delete and retry operation for key: " + key, e);
            try {
                ChatAndroidKeystore.handleKeyInvalidation();
                // The retry recurses without limit, so if the new key is invalidated again on
                // every attempt the calls keep going until the stack overflows.
                return saveSecureString(key, value);

            } catch (Exception retryException) {
                // If handling the invalidation or the retry throws, the code goes on and saves the
                // value unencrypted.
                Log.e(TAG, "Failed to save string even after retrying for key: " + key, retryException);
                isEncrypted = false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Encryption failed for key: " + key + ". Saving value unencrypted.", e);

            String errorReason = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage()
                    : e.getClass().getName();
            FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
            firebase.logEvent("saveSecureString", key, "encryption_failed" + errorReason);

            isEncrypted = false;
        }

        try {
            SharedPreferences.Editor editor = getNormalSharedPreferences().edit();
            // commit() is used instead of apply() so that the result shows whether the write
            // reached disk before migration removes the old copy.
            boolean commitSuccess = editor.putString(key, stringToSave).commit();

            if (commitSuccess) {
                if (isEncrypted) {
                    Log.d(TAG, "Successfully saved encrypted string for key: " + key);
                } else {
                    Log.w(TAG, "Successfully saved UNENCRYPTED string for key: " + key);
                }
            } else {
                Log.e(TAG, "Failed to commit string to SharedPreferences for key: " + key);
                // Log commit failure to Firebase
                FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
                firebase.logEvent("saveSecureString", key, "commit_returned_false");
            }
            return commitSuccess;

        } catch (Exception e) {
            Log.e(TAG, "Error saving string to SharedPreferences for key: " + key, e);
            // Log SharedPreferences exception using Firebase
            String errorReason = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage()
                    : e.getClass().getName();
            FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
            firebase.logEvent("saveSecureString", key, errorReason);
            return false;
        }
    }
}
