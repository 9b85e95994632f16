/*
 * Checks the home tab: the practice's details sit above the news feed, whose items appear in
 * order. It also checks that the expandable section shows opening hours and services and opens
 * links in the browser. Finally, a news item published afterward appears once the screen turns off
 * and on again; only those broadcasts ask for the reload, with no sync call.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import common.Strings;

public class HomePageTest extends LoggedInTest {

    @Test
    public void theHomePageShowsThePracticeWithItsLinksAndTheFeedsNewsAndANewItemAfterTheScreenWakes() throws Exception {
        // the feed was read when the app came to the foreground
        Ui.waitFor(() -> Ui.texts(tabs).contains("Sommerpause vom 22. Juli bis 2. August"));
        List<String> texts = Ui.texts(tabs);
        // indexOf gives -1 for a missing text, and the contains checks in front are what guard
        // that case.
        assertTrue(texts.toString(), texts.contains("Dr. med. Klara Hausarzt") && texts.contains("Gartenstraße 5, 10115 Berlin") && texts.contains("030 1234560")
                && texts.indexOf(Strings.get("my_praxis_feed_title")) < texts.indexOf("Grippeimpfung: Termine ab Oktober")
                && texts.indexOf("Grippeimpfung: Termine ab Oktober") < texts.indexOf("Sommerpause vom 22. Juli bis 2. August"));
        Ui.click(tabs, Strings.get("more"));
        // Expanding replaces the more label with less and adds the hours and the services heading.
        Ui.waitFor(() -> Ui.texts(tabs).contains("Mo - Fr\n08:00 - 12:00\n14:00 - 18:00") && Ui.texts(tabs).contains(Strings.get("less"))
                && Ui.texts(tabs).contains("Unsere Leistungen"));
        Ui.click(tabs, "Impfungen in der Praxis");
        assertEquals("https://praxis.example/impfungen", Ui.nextIntent().getDataString());
        Ui.click(tabs, Strings.get("less")); // the feed's rows come back into view

        backend.publishNews("<item><guid>praxis-news-1003</guid><title>Neue Sprechzeiten am Mittwoch</title><description>Mittwochs bis 19 Uhr.</description>"
                + "<content:encoded>Ab Juni sind wir mittwochs bis 19 Uhr für Sie da.</content:encoded><link>https://praxis.example/neues/mittwoch</link>"
                + "<pubDate>Tue, 14 May 2024 07:00:00 +0000</pubDate></item>");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Both broadcasts are sent, off before on, so the screen comes back awake as on a device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Neue Sprechzeiten am Mittwoch"));
        texts = Ui.texts(tabs);
        // The newest item comes first under the feed title, ahead of the two older ones.
        assertEquals("Neue Sprechzeiten am Mittwoch", texts.get(texts.indexOf(Strings.get("my_praxis_feed_title")) + 2)); // after its date
    }
}
