/*
 * Switches between the services and messages tabs and waits until each tab's fragment is added
 * under its tag, showing that a tab click swaps the page.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import common.Strings;

public class TabScreenTest extends LoggedInTest {

    @Test
    public void tabsSwitchPages() throws Exception {
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("services") != null);
        assertTrue(Ui.texts(tabs).contains(Strings.get("tab_services")));
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("messages") != null);
    }
}
