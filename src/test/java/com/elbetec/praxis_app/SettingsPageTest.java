/*
 * Opens the services tab and checks that the account, security and information groups appear with
 * their entries in that order. It then checks that the about entry opens the text screen with its
 * page key, and that the privacy and web view entries start intents for URLs from the string
 * table.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import common.Strings;

@Config(qualifiers = "h2000dp") // the whole page, with the reminders and help above the settings
public class SettingsPageTest extends LoggedInTest {

    @Test
    public void theServicesPageListsTheSettingsUnderTheirGroupsAndOpensTheInformation() throws Exception {
        Ui.click(tabs, Strings.get("tab_services"));
        // Waits for the last expected row, so the whole list is built before the order is read.
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("in_web_view")));
        List<String> texts = Ui.texts(tabs);
        List<String> expected = Arrays.asList(Strings.get("Account_cap").toUpperCase(), Strings.get("change_doctor"), Strings.get("activity_verify_account_label"),
                Strings.get("section_security_cap").toUpperCase(), Strings.get("change_email_menuitem"), Strings.get("change_password"),
                Strings.get("section_information_cap").toUpperCase(), Strings.get("about"), Strings.get("data_privacy"), Strings.get("in_web_view"));
        // indexOf gives -1 for a missing text, which is never greater than last, so a missing
        // entry fails like a misplaced one; e.g. a heading at 0 followed by entries at 1 and 2
        // passes, but entries at 2 and 1 fail.
        int last = -1;
        for (String text : expected) {
            assertTrue(text + " in " + texts, texts.indexOf(text) > last);
            last = texts.indexOf(text);
        }

        Ui.click(tabs, Strings.get("about"));
        assertEquals("ueberdieapp", Ui.next(TextViewActivity.class).getIntent().getStringExtra(TextViewActivity.VIEW_URL));
        // The about screen covered the tabs, so a fresh tab screen is shown and the services tab
        // is opened again before the next click.
        tabs = Ui.show(TabActivity.class, null);
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get("data_privacy")));
        Ui.click(tabs, Strings.get("data_privacy"));
        // The privacy entry's intent carries the policy URL as data and is read straight off
        // Robolectric's queue.
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Strings.get("settings_agb_url"), privacy.getDataString());
        Ui.click(tabs, Strings.get("in_web_view"));
        assertEquals(Strings.get("settings_webView"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
