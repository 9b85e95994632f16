package com.elbetec.praxis_app.ui;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;

/**
 * Main action button: a green rounded button with a white caption, which dims while pressed. Its
 * layout is at least 40dp high, so the button can be sized by width alone.
 */
public class GreenButton extends CaptionLayout {

    public GreenButton(Context context) {
        super(context);
        StyleManager.getInstance().applyStyles(this, "button");
        applyCaptionStyles("label.white.textbold.centered");
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        // Set on every attach: at least 40dp high, with 16dp padding left and right of the
        // caption.
        layout.setMinHeight(LayoutDimens.dp(40));
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    }

    @Override
    public void onDown() {
        // Dims only when there is a click listener, so a button without an action shows no press.
        // onUp always restores full alpha.
        if (hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
    }
}
