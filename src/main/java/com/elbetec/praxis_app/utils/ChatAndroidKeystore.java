package com.elbetec.praxis_app.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import common.ServiceLocator;

/**
 * The device's own AES key in the AndroidKeyStore, which encrypts texts kept on the device (chats,
 * messages, secure preferences). An encrypted text is the base64 of the 12-byte IV followed by
 * the AES-GCM ciphertext.
 */
public class ChatAndroidKeystore {
    private static final String TAG = "ChatAndroidKeystore";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "pa_chat_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /** The key, made on first use (once, also across threads); null when the keystore cannot give one. */
    public static synchronized SecretKey getKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // The AndroidKeyStore must be loaded before use; it takes no stream and no password.
            keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) {
                return (SecretKey) keyStore.getKey(ALIAS, null);
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
            // No user authentication is set, so the key works without an unlock prompt.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "cannot get key", e);
            return null;
        }
    }

    public static String encrypt(String text, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // AndroidKeyStore keys refuse a caller-chosen IV by default, so the cipher makes a new
        // random IV on each call.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The layout is the 12-byte IV, the ciphertext, then the 16-byte tag: "hi" gives 12 + 2 +
        // 16 = 30 bytes, which is 40 Base64 characters.
        byte[] blob = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }

    /** Throws KeyPermanentlyInvalidatedException when the keystore has invalidated the key. */
    public static String decrypt(String blob, Key key) throws GeneralSecurityException {
        byte[] data = Base64.decode(blob, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The 128-bit tag and 12-byte IV match what encrypt writes. An altered blob, or one made
        // with another key, fails the tag check with AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Drops the invalidated key, so that getKey makes a new one, and tells the app that the texts
     * encrypted with the old key are lost ("pa_key_invalidated").
     */
    public static void handleKeyInvalidation() {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            // The key is deleted before the message is posted, so whoever reacts to the message
            // gets a new key from getKey. The message is posted even when the delete fails.
            keyStore.deleteEntry(ALIAS);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "cannot delete invalidated key", e);
        }
        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("pa_key_invalidated"));
    }
}
