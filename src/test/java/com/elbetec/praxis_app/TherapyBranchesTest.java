/*
 * Covers two failure branches of the therapy screens. A reload while the backend is stopped must
 * leave the loaded list in place. After the app's data is cleared, the notification list opened
 * with a therapy id must finish at once and show a toast.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import common.ServiceLocator;

public class TherapyBranchesTest extends LoggedInTest {

    @Test
    public void aFailedReloadKeepsTheListAndWithoutATokenTheNotificationsDoNotOpen() throws Exception {
        Activity therapies = Ui.show(TherapyServiceActivity.class, null);
        Ui.waitFor(() -> Ui.texts(therapies).contains("Vitamin D"));
        backend.stop();
        // pulled down: the list's reload
        ServiceLocator.getInstance().get(TherapyFeed.class).reload();
        // The reload fails in the background, so the fixed wait gives it time before the main
        // looper runs once and the list is read.
        Thread.sleep(1000);
        Ui.waitFor(() -> true);
        assertTrue(Ui.texts(therapies).contains("Vitamin D"));

        // signed out, e.g. opened from a notification afterwards
        MyApplication.instance.clear();
        Activity refused = Ui.show(TherapyNotificationListActivity.class, new Intent().putExtra(TherapyNotificationListActivity.THERAPY_ID, "801"));
        // Without a signed-in account the screen finishes itself right away.
        assertTrue(refused.isFinishing());
        assertEquals("Passwort bitte nochmal eingeben und zu SERVICE gehen", ShadowToast.getTextOfLatestToast());
    }
}
