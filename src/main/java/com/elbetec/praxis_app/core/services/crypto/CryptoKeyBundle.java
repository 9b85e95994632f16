package com.elbetec.praxis_app.core.services.crypto;

import com.elbetec.praxis_app.core.services.CryptoService;

import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;

import cipher.Cryptor;

/**
 * A key bundle (greenDAO entity, CryptoKeyBundleDao): one symmetric key, wrapped with RSA to the
 * patient's public key (encryptedKey, id my_pk_id) and to the partner's (encryptedPartnerKey, id
 * partner_pk_id), both base64. The id is the server's. Bundles the patient owns are typed
 * "Patient" unless the server says otherwise.
 */
public class CryptoKeyBundle {
    public Long id;
    public String encryptedKey;
    public String encryptedPartnerKey;
    /**
     * These are the server ids of the public keys the two wraps were made with.
     */
    public long my_pk_id;
    public long partner_pk_id;
    public String userType = CryptoService.UserType.PATIENT.getValue();
    public Date date = new Date();

    /** The symmetric key, unwrapped with the patient's stored private key; null when that fails. */
    public byte[] getKey() {
        PrivateKey key = new SecureStorage().getPrivateKey(CryptoService.UserType.PATIENT.getPrivateKeyTag());
        // The patient's private key is used whatever userType says. The MIME decoder accepts
        // base64 with line breaks. Null when the private key is missing or encryptedKey is null.
        return key == null || encryptedKey == null ? null : new Cryptor().decrypt(Base64.getMimeDecoder().decode(encryptedKey), key);
    }
}
