package de.elbetec.libs.layout;

import android.content.res.Resources;

/**
 * Sizes in pixels for the screen's density; arguments are in density-independent pixels (dp).
 */
public class LayoutDimens {

    public static float dpFloat(float dp) {
        // The system metrics give the device density: at density 2.0, 10 dp is 20 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp(int dp) {
        // Rounded to the nearest pixel: 1 dp at density 1.5 is 1.5, which becomes 2.
        return Math.round(dpFloat(dp));
    }

    public static int dpToPx(int dp) {
        // Same as dp.
        return dp(dp);
    }

    /**
     * Room below the content of a list cell, so that neighbouring cells stand apart.
     */
    public static int heightPadding() {
        return dp(1);
    }

    /**
     * Space between stacked controls.
     */
    public static float defaultMargin() {
        return dpFloat(10);
    }

    /**
     * Space between a form and the content around it.
     */
    public static float defaultSpacing() {
        return dpFloat(15);
    }

    /**
     * Space that sets a block of content off from what is above it.
     */
    public static float fillSize() {
        return dpFloat(20);
    }

    /**
     * The thinnest line the screen can draw: one pixel.
     */
    public static float hairline() {
        // Unlike the other sizes, not scaled by density.
        return 1f;
    }
}
