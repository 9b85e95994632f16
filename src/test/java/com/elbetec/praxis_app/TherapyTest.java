/*
 * Walks the therapy screens in a user's order: the list, one therapy's notifications, a single
 * notification, then its details. Finally it deletes the other therapy with a long tap and checks
 * that the reloaded list lacks it. Each step waits for texts served by the backend before
 * clicking.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbetec.praxis_app.therapies.activities.TherapyInfoActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.junit.Test;

import java.util.List;

import common.Strings;

public class TherapyTest extends LoggedInTest {

    @Test
    public void theTherapiesOpenTheirNotificationsOneNotificationAndTheDetailsAndOneIsDeleted() throws Exception {
        // started as Android starts it
        Activity therapies = Ui.show(TherapyServiceActivity.class, null);
        Ui.waitFor(() -> Ui.texts(therapies).contains("Amoxicillin-Saft") && Ui.texts(therapies).contains("Vitamin D"));

        Ui.click(therapies, "Amoxicillin-Saft");
        Activity notifications = Ui.next(TherapyNotificationListActivity.class);
        // The time is parsed as UTC and formatted back through DateHelper, so the expected row
        // text follows the app's own formatting of that instant instead of being a fixed string.
        String evening = DateHelper.format(DateHelper.parse("14.12.2026 20:00", "dd.MM.yyyy HH:mm", DateHelper.timezone_UTC), "dd.MM.yyyy HH:mm") + "  5 ml";
        Ui.waitFor(() -> Ui.texts(notifications).contains(evening));
        Ui.click(notifications, evening);
        Activity notification = Ui.next(TherapyNotificationActivity.class);
        Ui.waitFor(() -> Ui.texts(notification).contains("Bitte den Saft vor dem Einnehmen gut schütteln und die ganze Flasche aufbrauchen."));
        assertTrue(Ui.texts(notification).contains("5 ml"));

        // Clicking the therapy name on the notification screen opens its details.
        Ui.click(notification, "Amoxicillin-Saft");
        Activity details = Ui.next(TherapyInfoActivity.class);
        // The heading appears only once the details have loaded.
        Ui.waitFor(() -> Ui.texts(details).contains("EINNAHME"));
        List<String> texts = Ui.texts(details);
        // The date range joins the start and end dates with an en dash.
        assertTrue(texts.toString(), texts.contains(Strings.get("therapy_note").toUpperCase()) && texts.contains("10.12.2026 – 17.12.2026"));

        // a long tap deletes a therapy on the backend: the list reloaded from there lacks it
        Activity list = Ui.show(TherapyServiceActivity.class, null);
        Ui.waitFor(() -> Ui.texts(list).contains("Vitamin D"));
        Ui.longClickRow(list, "Vitamin D");
        Ui.clickDialog(Strings.get("yes"));
        // The list screen finishes after the deletion, so a new one is shown to load the list
        // again from the backend.
        Ui.waitFor(list::isFinishing);
        Activity reloaded = Ui.show(TherapyServiceActivity.class, null);
        Ui.waitFor(() -> Ui.texts(reloaded).contains("Amoxicillin-Saft") && !Ui.texts(reloaded).contains("Vitamin D"));
    }
}
