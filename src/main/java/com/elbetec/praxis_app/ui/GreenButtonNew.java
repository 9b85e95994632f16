package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.layout.BusyClick;
import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.core.Observable;

/** A GreenButton in the given button style, as a layout node of its own; its taps come as a stream. */
public class GreenButtonNew extends YLayout {
    private final GreenButton button;

    public GreenButtonNew(Context context, String styles) {
        super(new GreenButton(context));
        // The view passed to super is the GreenButton, so this cast always holds.
        button = (GreenButton) view;
        // The given styles are applied after the button's own "button" style.
        StyleManager.getInstance().applyStyles(button, styles);
    }

    public void setCaption(String caption) {
        button.setCaption(caption);
    }

    public void setBusy(boolean busy) {
        button.setBusy(busy);
    }

    /** Taps while the button is not busy; each makes it busy until the receiver clears it. */
    public Observable<BusyClick> onClickWithBusyCheck() {
        // Taps while busy are dropped. The receiver must clear the busy state, or the button stays
        // busy.
        return button.onClick().filter(c -> !button.isBusy()).map(c -> {
            button.setBusy(true);
            return new BusyClick(button);
        });
    }

    public Observable<LayoutComponent> onClick() {
        // Every tap, busy or not.
        return button.onClick();
    }
}
