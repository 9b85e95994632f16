/*
 * Follows a first login's security key from the popup that announces it to the settings screen,
 * then checks each way that screen hands the key out: as a shared PNG image, as a saved and shared
 * PDF, and as an e-mail through the backend. The key string read from the KeystoreService is the
 * reference that the screen's text and the mailed key must equal. The last step checks that a
 * newly shown tab screen starts nothing.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elbetec.praxis_app.core.activities.KeyCreatedPopupActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.utils.KeystoreService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import common.ServiceLocator;
import common.Strings;
import crypto.CryptoUtils;

public class SecurityKeyTest extends LoggedInTest {

    /**
     * Waits until the app has started any activity, then takes that intent off Robolectric's
     * queue, so each call consumes exactly one start.
     */
    private static Intent nextStarted() throws Exception {
        Ui.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewKeyIsShownSavedAsPngAndPdfAndMailed() throws Exception {
        sync();
        Activity popup = Ui.next(KeyCreatedPopupActivity.class);
        Ui.waitFor(() -> backend.hasKeyPair(EMAIL)); // the key pair, its private key locked with the new key
        String key = CryptoUtils.encode(ServiceLocator.getInstance().get(KeystoreService.class).secureKey);

        Ui.click(popup, Strings.get("ks_to_key"));
        Activity settings = Ui.next(SettingsSecurityKeyActivity.class);
        Ui.waitFor(() -> Ui.texts(settings).contains(key) && Ui.texts(settings).contains(Strings.get("ks_kestore_is_ok")));

        Ui.click(settings, Strings.get("ks_save_key"));
        // The save button starts a chooser; the intent it wraps in EXTRA_INTENT carries the PNG's
        // content URI as EXTRA_STREAM.
        Uri png = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = settings.getContentResolver().openInputStream(png)) {
            // a device's pipe holds the read until the PNG comes; Robolectric's pipe is a file, read at once
            Ui.waitFor(() -> {
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertEquals(0x89, in.read()); // a PNG file
        }

        Ui.click(settings, Strings.get("ks_pdf_save_key"));
        // The PDF export asks for confirmation before it writes the file.
        Ui.clickDialog(settings.getString(R.string.yes));
        Intent pdf = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        // Exactly one non-empty PDF must be in the app's external files directory.
        File[] files = settings.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertTrue(files.length == 1 && files[0].length() > 0);

        Ui.click(settings, Strings.get("ks_send_email"));
        // The backend records the key the app mails; the value is null until the request has
        // arrived.
        Ui.waitFor(() -> backend.mailedSecurityKey(EMAIL) != null);
        assertEquals(key, backend.mailedSecurityKey(EMAIL));

        // a new tab screen (a turned screen, a relogin) does not show the key again
        Ui.show(TabActivity.class, null);
        // Running the main looper's pending work first lets any late start of the key popup reach
        // the queue, which must stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
