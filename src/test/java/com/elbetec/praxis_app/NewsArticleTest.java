/*
 * Checks that tapping a news headline on the tab screen opens the article screen. Its web view
 * must be loaded with HTML holding the headline, the date, the body and the source link. Following
 * that link must hand the URL to another app through the next started intent instead of loading it
 * in the web view.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.elbetec.praxis_app.news.activities.NewsArticleActivity;

import org.junit.Test;

public class NewsArticleTest extends LoggedInTest {

    @Test
    public void aNewsItemOpensAsArticleWhoseLinkOpensTheBrowser() throws Exception {
        Ui.waitFor(() -> Ui.texts(tabs).contains("Grippeimpfung: Termine ab Oktober"));
        Ui.click(tabs, "Grippeimpfung: Termine ab Oktober");
        Activity article = Ui.next(NewsArticleActivity.class);
        // The article text sits in the first WebView under the screen's decor view; its shadow
        // keeps the HTML last passed to loadDataWithBaseURL.
        WebView web = (WebView) Ui.views(article.getWindow().getDecorView(), WebView.class).get(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Grippeimpfung: Termine ab Oktober</h2>") && html.contains("13.05.2024")
                && html.contains("<p>Ab Oktober impfen wir gegen die Grippe.") && html.contains("href=\"https://praxis.example/neues/grippeimpfung\""));

        // Calling the client's URL override directly acts as a tap on the link; the assertion
        // below needs the app to answer it with an intent carrying the same URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://praxis.example/neues/grippeimpfung");
        assertEquals("https://praxis.example/neues/grippeimpfung", Ui.nextIntent().getDataString());
    }
}
