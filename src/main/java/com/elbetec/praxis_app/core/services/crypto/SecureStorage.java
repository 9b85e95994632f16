package com.elbetec.praxis_app.core.services.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import cipher.Cryptor;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;
import storage.PreferenceStore;

/**
 * Keeps RSA keys on the device, by tag, in the preferences file "secure_storage", encrypted with
 * the device key of ChatAndroidKeystore. The server ids of the keys are plain longs in the app
 * preferences, under their own tags.
 */
public class SecureStorage {
    private static final String TAG = "SecureStorage";
    private final Cryptor cryptor = new Cryptor();

    /**
     * Keys live in their own file, so clear() can wipe it whole without touching the app
     * preferences.
     */
    private static SharedPreferences keys() {
        return Strings.getContext().getSharedPreferences("secure_storage", Context.MODE_PRIVATE);
    }

    /** Drops every stored key and the key ids of both user types. */
    public void clear() {
        keys().edit().clear().apply();
        SharedPreferences.Editor ids = PreferenceStore.getPreferences().edit();
        // The key ids are in the app preferences and are removed one tag per user type.
        for (CryptoService.UserType type : CryptoService.UserType.values()) {
            ids.remove(type.getKeyIdTag());
        }
        ids.apply();
    }

    /**
     * Makes a key pair "<name>_puk"/"<name>_prk" in the background when none is stored, so that a
     * new pair can be taken later without waiting for the generation.
     */
    public void prepareSpareKeyPair(String name) {
        // Runs on the computation scheduler, so the call returns before the slow RSA generation.
        Schedulers.computation().scheduleDirect(() -> {
            // A new pair is made when either half is missing, and both halves are then written, so
            // the stored halves belong together.
            if (getPublicKey(name + "_puk") == null || getPrivateKey(name + "_prk") == null) {
                KeyPair pair = cryptor.generateKeyPair();
                setPublicKey(name + "_puk", pair.getPublic());
                setPrivateKey(name + "_prk", pair.getPrivate());
            }
        });
    }

    public PrivateKey getPrivateKey(String tag) {
        String text = read(tag);
        // The stored text is base64 of the encoded private key and is decoded before import. A
        // missing or unreadable entry gives null.
        return text == null ? null : cryptor.importPrivateKey(Base64.getDecoder().decode(text));
    }

    public void setPrivateKey(String tag, PrivateKey key) {
        write(tag, cryptor.encodePrivateKey(key));
    }

    public PublicKey getPublicKey(String tag) {
        String text = read(tag);
        // importPublicKey takes the base64 text as stored.
        return text == null ? null : cryptor.importPublicKey(text);
    }

    public void setPublicKey(String tag, PublicKey key) {
        write(tag, cryptor.encodePublicKey(key));
    }

    public Long getId(String tag) {
        SharedPreferences prefs = PreferenceStore.getPreferences();
        // getLong needs a default, so contains() tells a missing id (null) from a stored 0.
        return prefs.contains(tag) ? prefs.getLong(tag, 0) : null;
    }

    public void setId(String tag, Long id) {
        // id must not be null; unboxing null throws.
        PreferenceStore.getPreferences().edit().putLong(tag, id).apply();
    }

    /** The base64 of the stored key, or null. */
    private String read(String tag) {
        String blob = keys().getString(tag, null);
        try {
            // Any decryption failure is logged and reported as null, the same as a missing key.
            return blob == null ? null : ChatAndroidKeystore.decrypt(blob, ChatAndroidKeystore.getKey());
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + tag + ": " + e.getMessage());
            return null;
        }
    }

    private void write(String tag, byte[] data) {
        try {
            keys().edit().putString(tag, ChatAndroidKeystore.encrypt(Base64.getEncoder().encodeToString(data), ChatAndroidKeystore.getKey())).apply();
        } catch (Exception e) {
            // A failed write is only logged; an earlier value under the tag stays in place.
            Log.e(TAG, "cannot store " + tag + ": " + e.getMessage());
        }
    }
}
