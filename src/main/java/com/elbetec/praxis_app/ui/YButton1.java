package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.YLayout;

/**
 * A layout whose own view is a LayoutComponent button.
 */
public class YButton1 extends YLayout {

    public YButton1(Context context) {
        // The layout and its button reference each other; getButton casts the stored view back to
        // LayoutComponent.
        LayoutComponent btn = new LayoutComponent(context);
        view = btn;
        btn.layout = this;
    }

    /**
     * Fails with ClassCastException if view no longer holds a LayoutComponent.
     */
    public LayoutComponent getButton() {
        return (LayoutComponent)this.view;
    }

    /**
     * Wraps an existing button; its layout field then points back here.
     */
    public YButton1(LayoutComponent button) {
        view = button;
        button.layout = this;
        // Unlike the context constructor, an existing button is told it was attached.
        button.onAttachToLayout();
    }
}
