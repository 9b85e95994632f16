package crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM with a raw key (the security key or a key-bundle key), and the byte helpers around
 * it. A ciphertext is the 12-byte IV followed by the encrypted data with its 16-byte tag; it is
 * sent to the server as hex. Encryption and decryption give null when they fail.
 */
public class CryptoUtils {

    /**
     * One generator is shared by all IVs and random bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class EncryptResult {
        public final byte[] data;

        EncryptResult(byte[] data) {
            this.data = data;
        }

        /** The ciphertext as hex, the form the server keeps. */
        public String getCiphertext() {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                // Two lowercase hex digits per byte: -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }

        public String getText() {
            return getCiphertext();
        }

        public String getValue() {
            return getCiphertext();
        }
    }

    public static class DecryptResult {
        public final byte[] data;

        DecryptResult(byte[] data) {
            this.data = data;
        }

        /** The plain data as UTF-8 text. */
        public String getText() {
            return new String(data, StandardCharsets.UTF_8);
        }

        public String getValue() {
            return getText();
        }
    }

    /** Encrypts a text (UTF-8); the result's getText() is the hex ciphertext. */
    public static EncryptResult encrypt(String text, byte[] key) {
        return encrypt(text.getBytes(StandardCharsets.UTF_8), key);
    }

    /** Decrypts a hex ciphertext made by encrypt(String, key). */
    public static DecryptResult decrypt(String hex, byte[] key) {
        return decrypt(hexToBytes(hex), key);
    }

    /**
     * The properties of a patient or account (a JSON text) as the server keeps them: encrypted
     * with the security key, as hex.
     */
    public static EncryptResult encryptProperties(String json, byte[] key) {
        return encrypt(json, key);
    }

    /** The JSON text of encrypted properties; null when there are none or they do not open. */
    public static DecryptResult decryptProperties(String hex, byte[] key) {
        // Null or empty text gives null without trying to decrypt.
        return hex == null || hex.isEmpty() ? null : decrypt(hex, key);
    }

    /** Writes src encrypted to dst (the IV, then the data and its tag), bufSize bytes at a time; false when that fails. */
    public static boolean encryptFile(File src, File dst, byte[] key, int bufSize) {
        // A fresh random IV for each file: GCM must not use the same IV twice with one key.
        byte[] iv = randomBytes(12);
        try (InputStream in = new FileInputStream(src); OutputStream file = new FileOutputStream(dst)) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The IV goes first and in clear, where decrypt reads it from the first 12 bytes.
            file.write(iv);
            OutputStream out = new CipherOutputStream(file, cipher);
            byte[] buffer = new byte[bufSize];
            // bufSize must be positive: with 0, read gives 0 and no byte of src is written.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Closing the cipher stream writes the last block and the 16-byte tag; without it the
            // file has no tag.
            out.close();
            return true;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // dst may already be partly written.
            return false;
        }
    }

    public static EncryptResult encrypt(byte[] data, byte[] key) {
        try {
            // A fresh random IV on every call, so equal texts give different ciphertexts.
            byte[] iv = randomBytes(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, i.e. 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // IV, then data and tag: e.g. 5 data bytes give 12 + 5 + 16 = 33 bytes, 66 hex
            // characters.
            byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return new EncryptResult(result);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static DecryptResult decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes; data shorter than that fails here with
            // IllegalArgumentException and gives null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            // doFinal checks the tag: a wrong key or a changed byte throws AEADBadTagException,
            // which gives null.
            return new DecryptResult(cipher.doFinal(data, 12, data.length - 12));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The bytes of a hex text; a character that is no hex digit reads as garbage, not as an error. */
    public static byte[] hexToBytes(String hex) {
        // An odd last character is dropped: "abc" gives the one byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Base64 in one line. */
    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Base64 in lines of 64 characters, as in a PEM body. */
    public static String encodeBase64(byte[] data) {
        // Lines end in "\n", with no line end after the last line.
        return Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(data);
    }

    /** The security key as the text the user sees, types in and scans (one-line base64). */
    public static String encode(byte[] key) {
        // Standard base64 with padding: a 32-byte key gives 44 characters.
        return encodeToString(key);
    }
}
