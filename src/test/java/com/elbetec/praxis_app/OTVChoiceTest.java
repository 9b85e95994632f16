/*
 * Logs in with a guardian account that has two children and opens the appointment tab. It picks
 * one child from the chooser, then checks that the booking screen names that child and that the
 * page its web view loads names the practice's doctor.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.elbetec.praxis_app.home.fragments.OTVActivity;
import com.elbetec.praxis_app.home.fragments.OTV_SelectPatientActivity;

import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import common.Strings;

public class OTVChoiceTest extends LoggedInTest {

    {
        email = "ben.muster@example.org";
        password = "Regen-2024";
    }

    @Test
    public void aGuardianChoosesTheChildWhoseAppointmentIsBookedOnTheDoctorsWebsite() throws Exception {
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("activity_otv_label")));
        Ui.click(tabs, Strings.get("activity_otv_label"));
        Activity choice = Ui.next(OTV_SelectPatientActivity.class);
        Ui.waitFor(() -> Ui.texts(choice).contains("Lena Muster") && Ui.texts(choice).contains("Tim Muster"));
        Ui.click(choice, "Tim Muster");
        Activity otv = Ui.next(OTVActivity.class);
        assertTrue(Ui.texts(otv).contains("Tim Muster"));
        // the doctor's booking website, as the screen's web view loads it
        String page = shadowOf((WebView) Ui.views(otv.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
        // Fetches the page at the loaded URL and decodes it as UTF-8; the URL doubles as the
        // failure message, so a wrong address shows up in the report.
        assertTrue(page, new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Dr. med. Klara Hausarzt"));
    }
}
