/*
 * Opens three entries of the services page and checks where each leads: the emergency screen's
 * call and poison buttons, the programme info entry, and a child health check interval whose page
 * is rendered in a web view.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elbetec.praxis_app.childhealthcheck.ChildHealthCheckReminderActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.emergency.EmergencyServiceActivity;

import org.junit.Test;

import java.util.List;

import common.Strings;

public class ServiceEntriesTest extends LoggedInTest {

    @Test
    public void emergencyProgrammeInfoAndChildHealthChecksOpenTheirScreens() throws Exception {
        Activity emergency = openService("my_service_menu_emergency_name", EmergencyServiceActivity.class);
        List<String> texts = Ui.texts(emergency);
        // the doctor's region (Berlin) adds its own number
        assertTrue(texts.toString(), texts.contains(Strings.get("emergency_title_berlin")) && texts.contains("030 310031  " + Strings.get("call").toUpperCase()));
        // Ui.click matches the exact text, so the label must include the two spaces and the
        // upper-cased call word.
        Ui.click(emergency, "116 117  " + Strings.get("call").toUpperCase());
        Intent dial = Ui.nextIntent();
        // Action and number are joined into one string, so a mismatch shows both parts at once.
        assertEquals(Intent.ACTION_DIAL + " tel:116117", dial.getAction() + " " + dial.getDataString());
        Ui.click(emergency, Strings.get("emergency_service_poison"));
        assertEquals("https://giftnotruf.example", Ui.nextIntent().getDataString());

        // A fresh tab screen replaces the emergency screen, because the next entry is opened from
        // the tabs.
        tabs = Ui.show(TabActivity.class, null);
        // The programme info entry opens the same activity class as the emergency entry.
        openService("my_service_menu_programinfo_name", EmergencyServiceActivity.class);

        // started as Android starts it: an interval opens its page
        Activity checks = Ui.show(ChildHealthCheckReminderActivity.class, null);
        Ui.click(checks, "U7a – 34. bis 36. Lebensmonat");
        Intent page = Ui.nextIntent();
        // The interval's page is named by a short key in the view_url extra, not by a full
        // address.
        assertEquals("u7a", page.getStringExtra("view_url"));
        // The intent is shown by hand, because Ui.nextIntent only returns it and starts nothing.
        Activity shown = Ui.show(TextViewActivity.class, page);
        WebView web = (WebView) Ui.views(shown.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>U7a – 34. bis 36. Lebensmonat</h2>"));
    }
}
