/*
 * Checks the key bundle crypto. After a sync has put the account's key pair on the backend, the
 * latest bundle's key decrypts what it encrypted, and a random 32-byte key does not. After a new
 * device key is created and the service is prepared again, fetching the old bundle by its id
 * fails.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.utils.KeystoreService;

import org.junit.Test;

import common.ActionContext;
import common.ServiceLocator;
import crypto.CryptoUtils;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class CryptoRulesTest extends LoggedInTest {

    @Test
    public void aBundleKeyOpensWhatItLockedAndNoBundleOpensAfterTheKeysAreRevoked() throws Exception {
        CryptoService crypto = ServiceLocator.getInstance().get(CryptoService.class);
        sync();
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));
        CryptoKeyBundle bundle = crypto.getLatestKeyBundle(null).subscribeOn(Schedulers.io()).blockingFirst().get("key_bundle");

        String locked = CryptoUtils.encrypt("Befund: unauffällig", bundle.getKey()).getCiphertext();
        assertEquals("Befund: unauffällig", CryptoUtils.decrypt(locked, bundle.getKey()).getText());
        // Decrypting with the wrong key is expected to give null rather than throw.
        assertNull(CryptoUtils.decrypt(locked, CryptoUtils.randomBytes(32)));

        // a new security key revokes the key pair that the bundle was wrapped for
        ServiceLocator.getInstance().get(KeystoreService.class).createNewKey().subscribeOn(Schedulers.io()).blockingFirst();
        crypto.prepare(null).subscribeOn(Schedulers.io()).blockingFirst();
        ActionContext old = crypto.getKeyBundle(bundle.id, null).subscribeOn(Schedulers.io()).blockingFirst();
        // The old bundle is requested by its id, so this checks the revoked pair itself and not
        // just the latest bundle.
        assertEquals(ActionContext.ResultStatus.ERROR, old.status);
    }
}
