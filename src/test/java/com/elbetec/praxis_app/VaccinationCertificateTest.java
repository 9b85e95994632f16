/*
 * Runs the holder's vaccination screens under Robolectric as a logged-in user. It seeds the
 * holder's encrypted properties in the backend, picks the holder from the list, then scans and
 * saves a certificate made by VaccinationCertificateRulesTest. It then checks that the stored
 * properties, decrypted with the keystore's secure key, hold the code beside the earlier entry.
 * Finally it checks that a freshly started screen shows the certificate's fields and draws a QR
 * code that decodes back to the same text.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.corona.controller.VaccertListContoller;
import com.elbetec.praxis_app.corona.controller.VaccertUserController;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import common.ServiceLocator;
import common.Strings;
import crypto.CryptoUtils;
import io.reactivex.rxjava3.schedulers.Schedulers;
import json.JsonBody;

public class VaccinationCertificateTest extends LoggedInTest {

    {
        // An instance initializer sets the inherited login fields, so each test of the class runs
        // as this account.
        email = "ben.muster@example.org";
        password = "Regen-2024";
    }

    @Test
    public void aScannedCertificateIsShownWithItsFieldsAndQRAndKeptEncryptedWithTheOtherProperties() throws Exception {
        // the holder's properties already hold something, encrypted with the security key made after the login
        KeystoreService keys = ServiceLocator.getInstance().get(KeystoreService.class);
        // Blocks until the keystore reports a key that can be used, because secureKey is read
        // below.
        keys.getSubject().filter(KeystoreService.Event::canBeUsed).blockingFirst();
        AccountSource accounts = ServiceLocator.getInstance().get(AccountSource.class);
        Account account = accounts.getLastReadyAccount().blockingFirst();
        // A property that exists before the scan; the final check shows that saving the code kept
        // it.
        account.properties = CryptoUtils.encryptProperties("{\"blood_group\":\"A+\"}", keys.secureKey).getValue();
        accounts.update(account, null).subscribeOn(Schedulers.io()).blockingFirst();

        // started as Android starts it
        Activity list = Ui.show(VaccertListContoller.class, null);
        // The list loads asynchronously, so the test waits until both the child's entry, with
        // birth date, and the holder's entry appear.
        Ui.waitFor(() -> Ui.texts(list).contains("Lena Muster *21.06.2018") && Ui.texts(list).contains("Ben Muster"));
        Ui.click(list, "Ben Muster");
        Activity screen = Ui.next(VaccertUserController.class);
        Ui.waitFor(() -> Ui.texts(screen).contains(Strings.get("corona_no_code_text")));
        // Camera permission is granted before the scan button is tapped, so the tap starts the
        // scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TeleMedOVSService.QRCODE_PERMISSIONS);
        Ui.click(screen, Strings.get("corona_scan_new_key").toUpperCase());
        String hc1 = VaccinationCertificateRulesTest.certificate("Muster", "Ben", "1990-11-02");
        Ui.scan(screen, hc1);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && Ui.dialogTexts().contains(Strings.get("corona_save_success")));
        Ui.clickDialog(Strings.get("ok"));

        // The properties field of the patient element with id 4712, as the backend keeps it: still
        // encrypted.
        String stored = backend.field(email, "patient", "4712", "properties");
        JsonBody properties = JsonBody.parse(CryptoUtils.decrypt(stored, keys.secureKey).getText());
        // The scanned text is stored in full, and the blood group seeded earlier is still there.
        assertEquals(hc1, properties.get("corona_code").asString());
        assertEquals("A+", properties.get("blood_group").asString());

        // after a restart of the screen, with the account as the backend has it
        accounts.reloadRX().subscribeOn(Schedulers.io()).blockingLast();
        Activity again = Ui.show(VaccertUserController.class, new Intent().putExtra("patientId", ""));
        Ui.waitFor(() -> Ui.texts(again).contains("Muster, Ben"));
        List<String> texts = Ui.texts(again);
        // Besides the holder's name and birth date, the certificate's coded fields appear as
        // readable names, and dose 2 of series 2 appears as 2/2.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(Strings.get("corona_got_code_text"), "1990-11-02", "COVID-19",
                "SARS-CoV-2-mRNA-Impfstoff", "Comirnaty", "Biontech Manufacturing GmbH", "2/2", "2021-06-01", "DE")));
        // Takes the first ImageView of the window as the QR code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) Ui.views(again.getWindow().getDecorView(), ImageView.class).get(0)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing reads the bitmap's pixels back, and the text it finds must equal the scanned HC1
        // string exactly.
        assertEquals(hc1, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }
}
