/*
 * Checks that the install's push token reaches the backend exactly once, and that the broadcast
 * sent when the app package is replaced does not register it a second time.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class PushTokenTest extends LoggedInTest {

    @Test
    public void theInstallsTokenReachesTheBackendOnceAndTheUpdatesResyncDoesNotSendItAgain() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Ui.waitFor(() -> backend.pushTokens(EMAIL).size() == 1);
        sync(); // the account is reloaded: the token was sent
        // The package-replaced broadcast, addressed to this app only, is what starts the resync
        // after an update.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // The fixed two-second pause gives a late second upload time to arrive; the always-true
        // waitFor then lets queued main-thread work run before the list is compared.
        Thread.sleep(2000);
        Ui.waitFor(() -> true);
        assertEquals(Collections.singletonList(token), backend.pushTokens(EMAIL));
    }
}
