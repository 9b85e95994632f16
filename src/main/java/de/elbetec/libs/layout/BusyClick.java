package de.elbetec.libs.layout;

import android.content.Context;

/** A tap on a button that shows itself busy until setBusy(false). */
public class BusyClick {
    private final CaptionLayout button;

    public BusyClick(CaptionLayout button) {
        this.button = button;
    }

    /**
     * Passes straight to the button. The busy look ends only with setBusy(false).
     */
    public void setBusy(boolean busy) {
        button.setBusy(busy);
    }

    public Context getContext() {
        return button.getContext();
    }
}
