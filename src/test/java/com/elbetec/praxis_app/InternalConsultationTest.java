/*
 * Checks that, for an account whose doctor lacks the newer video service, the video entry on the
 * services page asks for camera and microphone before it opens anything. A partial grant must open
 * nothing, and the next tap must ask again. The lobby must open only after both are granted. The
 * answer helper plays the user's part in the system permission dialog: it takes the request intent
 * the app started and feeds a result back to the tab screen.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import org.junit.Test;

import java.util.Arrays;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class InternalConsultationTest extends LoggedInTest {

    /**
     * The extra keys of the platform's permission request intent, for the requested permission
     * names and for their per-permission results. The reply built in answer reuses the same keys.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void theOlderServiceOpensTheLobbyOnceCameraAndMicrophoneAreGranted() throws Exception {
        // the account changes to a doctor without the new video service
        ServiceLocator.getInstance().get(AccountSource.class).changeDoctor(new DoctorShortInfo("32", "Dr. med. Lena Kinder", "132", "8", true, false)).subscribeOn(Schedulers.io()).blockingLast();
        // A fresh tab screen is opened after the doctor change and stored in tabs, so answer sends
        // its results to this screen.
        tabs = Ui.show(TabActivity.class, null);
        Ui.click(tabs, Strings.get("tab_services"));
        // The entry is tapped only once it is shown on the services page.
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("OVS_Section_name")));

        Ui.click(tabs, Strings.get("OVS_Section_name"));
        // Results pair with the requested names by position: camera is granted and the microphone
        // is denied, in the order asserted next.
        Intent dialog = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(dialog.getStringArrayExtra(NAMES)));

        // the denial opened nothing: the next tap asks again, and the lobby opens once both are granted
        Ui.click(tabs, Strings.get("OVS_Section_name"));
        // Both are granted this time, and Ui.next then requires the lobby to be the screen started
        // after this answer.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        Activity lobby = Ui.next(OVSLobbyActivity.class);
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_doctor_offline")));
    }

    /** The device's permission dialog, the next screen the app starts, gives the user's answer back. */
    private Intent answer(int... results) throws InterruptedException {
        // The next intent the app started must be the permission request itself, not a screen.
        Intent dialog = Ui.nextIntent();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        // RESULT_OK is delivered to the tab screen, echoing the requested names so each result
        // lines up with its permission.
        shadowOf(tabs).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(NAMES, dialog.getStringArrayExtra(NAMES)).putExtra(RESULTS, results));
        return dialog;
    }
}
