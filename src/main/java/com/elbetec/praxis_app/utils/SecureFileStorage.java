package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files in the app's files folder (next to LocalStorage's), encrypted with a key that the
 * Android keystore holds.
 */
public class SecureFileStorage {

    private static final String TAG = "SecureFileStorage";
    private final Context context;

    public SecureFileStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    private EncryptedFile encryptedFile(File file) throws Exception {
        // Uses the default key alias, so every file shares the one keystore key. It is created on
        // first use.
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        // Encrypts in 4 KB segments, each with its own authentication tag.
        return new EncryptedFile.Builder(context, file, key, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
    }

    /** Replaces the file with the encrypted text; false when that did not work. */
    public boolean saveEncryptedString(String fileName, String text) {
        File file = new File(context.getFilesDir(), fileName);
        // an encrypted file can only be written new, not over an old one
        file.delete();
        // When the key, the file or the write fails, this logs and returns false. The old file is
        // already gone by then.
        try (OutputStream out = encryptedFile(file).openFileOutput()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot save " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    /** The decrypted text, or null when the file is missing or cannot be decrypted. */
    public String readEncryptedString(String fileName) {
        // A missing file, a different key or changed content all end in null, so the caller cannot
        // tell them apart.
        try (InputStream in = encryptedFile(new File(context.getFilesDir(), fileName)).openFileInput()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /** Moves a plain text file (e.g. account.xml) into its encrypted copy (account.enc). */
    public void migratePlainTextFile(String fileName) {
        try {
            // The plain file is deleted only once the encrypted copy is saved. The last extension
            // is replaced: "a.b.xml" becomes "a.b.enc", and "notes" becomes "notes.enc".
            if (saveEncryptedString(fileName.replaceFirst("\\.[^.]*$", "") + ".enc", LocalStorage.readString(fileName))) {
                LocalStorage.delete(fileName);
            }
        } catch (Exception e) {
            // A missing or unreadable plain file ends here and leaves both files as they were.
            Log.e(TAG, "cannot migrate " + fileName + ": " + e.getMessage());
        }
    }
}
