/*
 * Turns RSA keys into bytes and back, and encrypts or decrypts byte arrays with one fixed OAEP
 * transformation. A pair from generateKeyPair is stored through the two encode methods, and
 * importPrivateKey reads the private bytes back. Public keys come back in as text through
 * importPublicKey instead. Decryption also gives null when it fails, but key generation throws
 * instead.
 */
package cipher;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA key pairs (2048 bit): generation, encoding (public X.509, private PKCS#8), import and
 * encryption with OAEP (SHA-1). Import and encryption give null when they fail.
 */
public class Cryptor {

    /**
     * encrypt and decrypt must share this string, or the padding won't match. With a 2048-bit key
     * the OAEP overhead is 2 × 20 + 2 = 42 bytes, so at most 256 − 42 = 214 bytes fit in one call.
     * Longer data makes doFinal throw, and the method then gives null.
     */
    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception, so callers need no try block; it happens only
            // when no provider offers RSA.
            throw new IllegalStateException(e);
        }
    }

    public byte[] encodePublicKey(PublicKey key) {
        return key.getEncoded();
    }

    public byte[] encodePrivateKey(PrivateKey key) {
        return key.getEncoded();
    }

    public PrivateKey importPrivateKey(byte[] data) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A public key from PEM text, or from the bare base64 of its X.509 bytes. */
    public PublicKey importPublicKey(String text) {
        try {
            // The regex removes the "-----BEGIN …-----" and "-----END …-----" markers. The MIME
            // decoder skips the line breaks of a wrapped PEM body. Invalid base64 throws
            // IllegalArgumentException, which the catch turns into null.
            byte[] data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public byte[] encrypt(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public byte[] decrypt(byte[] data, PrivateKey key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
