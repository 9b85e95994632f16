package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.home.fragments.OTVActivity;
import com.elbetec.praxis_app.home.fragments.OTV_SelectPatientActivity;

import org.junit.Test;

import common.Strings;

public class OTVChoiceTest extends LoggedInTest {

    {
        email = "ben.muster@example.org";
        password = "Regen-2024";
    }

    @Test
    public void aGuardianChoosesTheChildWhoseAppointmentIsBooked() throws Exception {
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("activity_otv_label")));
        Ui.click(tabs, Strings.get("activity_otv_label"));
        Activity choice = Ui.next(OTV_SelectPatientActivity.class);
        Ui.waitFor(() -> Ui.texts(choice).contains("Lena Muster") && Ui.texts(choice).contains("Tim Muster"));
        Ui.click(choice, "Tim Muster");
        Activity otv = Ui.next(OTVActivity.class);
        assertTrue(Ui.texts(otv).contains("Tim Muster"));
    }
}
