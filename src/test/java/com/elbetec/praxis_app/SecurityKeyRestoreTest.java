/*
 * Checks, under Robolectric, that after the app's data is cleared and the same account logs in
 * again, the app asks for the missing security key, refuses a random key and accepts the original
 * one from a scanned code. While still logged in, the test records the key and the latest key
 * bundle as reference values. After the scan, the crypto service must prepare successfully and
 * return the bundle with the same id and the same key bytes, so the bundle stored earlier is
 * readable again with the restored key.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.utils.KeystoreService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;
import crypto.CryptoUtils;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SecurityKeyRestoreTest extends LoggedInTest {

    @Test
    public void aSecondInstallIsToldTheKeyIsMissingAndRegainsItsBundleWithTheRightKeyOnly() throws Exception {
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        CryptoService crypto = ServiceLocator.getInstance().get(CryptoService.class);
        sync();
        // Waits until the backend holds the account's key pair, so the key read next is the one
        // the backend's data belongs to.
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL));
        String key = CryptoUtils.encode(keystore.secureKey);
        // The bundle is fetched on an io thread and blocked on; its id and key bytes are the
        // reference for the comparison at the end.
        CryptoKeyBundle bundle = crypto.getLatestKeyBundle(null).subscribeOn(Schedulers.io()).blockingFirst().get("key_bundle");

        syncEnded();
        // the app's data is gone, as on a new device, and the user logs in again
        MyApplication.instance.clear();
        // Logs in with the same account on an io thread, so the backend still has the key pair
        // while the cleared app has no key.
        ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, "Sonne-2024").subscribeOn(Schedulers.io()).blockingFirst();
        Ui.show(TabActivity.class, null);
        // Ui.next would close a key popup that is not the expected class, but here the missing-key
        // popup is expected and so is kept.
        Activity popup = Ui.next(KeyMissingPopupActivity.class);
        // a sync that the timer runs makes the app ignore the test's own: the next one checks the key
        Ui.waitFor(() -> {
            sync();
            return Ui.texts(popup).contains(Strings.get("ks_cannot_decrypt"));
        });

        Ui.click(popup, Strings.get("ks_input_key_btn"));
        // The manual input screen is built from the intent the popup started for a result, so it
        // gets the extras the popup gave it.
        Activity input = Robolectric.buildActivity(SettingsSecurityKeyManualInputActivity.class, shadowOf(popup).getNextStartedActivityForResult().intent).setup().get();
        // A fresh 32-byte random key almost surely differs from the stored one, so the import must
        // end in the wrong-key dialog.
        Ui.type(input, CryptoUtils.encode(CryptoUtils.randomBytes(32)));
        Ui.click(input, Strings.get("security_key_import"));
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.get("security_key_import_wrong")));

        // The QR code permissions are granted before the popup's scan button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TeleMedOVSService.QRCODE_PERMISSIONS);
        Ui.click(popup, Strings.get("ks_scan_new_key"));
        Activity scan = Robolectric.buildActivity(SettingsSecurityKeyScanActivity.class, shadowOf(popup).getNextStartedActivityForResult().intent).setup().get();
        // Ui.scan reports the original key as a decoded QR code and hands the scanner's result
        // back to the scan screen.
        Ui.scan(scan, key);
        Ui.waitFor(scan::isFinishing);
        // Result code 1 equals Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(scan).getResultCode());
        // The popup closes once the scanned key has been taken.
        Ui.waitFor(popup::isFinishing);

        assertEquals(ActionContext.ResultStatus.SUCCESS, crypto.prepare(null).subscribeOn(Schedulers.io()).blockingFirst().status);
        CryptoKeyBundle regained = crypto.getKeyBundle(bundle.id, null).subscribeOn(Schedulers.io()).blockingFirst().get("key_bundle");
        // Equal key bytes show that the restored key regains the bundle created before the data
        // was cleared.
        assertArrayEquals(bundle.getKey(), regained.getKey());
    }
}
