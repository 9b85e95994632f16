/*
 * Checks that the backend settings screen changes the networking service's API base URL in two
 * ways: by typing a host and pressing Set, and by scanning a QR code that holds the URL. Each
 * round first points the URL at an unreachable host, so the final equality can hold only if the
 * screen wrote the new value.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.settings.activities.SettingsBackendEnvActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import common.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BackendEnvTest {

    @BeforeClass
    public static void device() {
        // Runs once before any test, so the key store provider is registered before the app's
        // start looks for it.
        Host.installKeyStore();
    }

    @Test
    public void theBackendAddressIsTypedOrScanned() throws Exception {
        Backend backend = Host.start();
        NetworkingService networking = ServiceLocator.getInstance().get(NetworkingService.class);
        String host = backend.baseUrl().substring("https://".length());

        networking.setApiBaseUrl("https://backend.invalid");
        Activity env = Ui.show(SettingsBackendEnvActivity.class, null);
        Ui.type(env, host + "/");
        Ui.click(env, "Set");
        assertEquals(backend.baseUrl(), networking.getApiBaseUrlWoSlash());

        networking.setApiBaseUrl("https://backend.invalid");
        env = Ui.show(SettingsBackendEnvActivity.class, null);
        // Grants the camera permissions before the click, so the scan is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TeleMedOVSService.QRCODE_PERMISSIONS);
        Ui.click(env, "Scan QR Code");
        Ui.scan(env, backend.baseUrl());
        assertEquals(backend.baseUrl(), networking.getApiBaseUrlWoSlash());
    }
}
