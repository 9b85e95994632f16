/*
 * Starts the app from nothing and checks that its first screen is the launch screen with the app
 * title and both buttons, and that tapping login starts the login screen. clickText finds the view
 * that shows a text with a depth-first search. It then climbs to the nearest ancestor with a click
 * listener, as a tap on a label reaches the row or button around it.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import common.Strings;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    @Test
    public void startShowsTheLaunchScreenWithItsButtons() throws Exception {
        Activity screen = StartApp.openFirstScreen();

        assertEquals(LaunchActivityII.class, screen.getClass());
        List<String> texts = StartApp.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Praxis-App"));
        // The new account button shows its text in upper case, so the expected string is
        // upper-cased too.
        assertTrue(texts.toString(), texts.contains(Strings.get("new_account").toUpperCase()));
        assertTrue(texts.toString(), texts.contains(Strings.get("login")));

        clickText(screen.getWindow().getDecorView(), Strings.get("login"));
        // Only the target class of the next started intent is checked; the login screen is not
        // created in this test.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the clickable view that shows the text, as a finger on it would. */
    static void clickText(View view, String text) {
        // The text must be shown: find returns null when no view carries it, and the loop below
        // then fails on the null.
        View found = find(view, text);
        // Labels usually have no listener of their own, so the search climbs parent by parent to
        // the first view that reacts to a click.
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /**
     * A pre-order search in child order, so the first matching view wins. contentEquals needs the
     * whole shown text to match, not just part of it.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
