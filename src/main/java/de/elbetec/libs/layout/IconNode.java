package de.elbetec.libs.layout;

import android.content.Context;

/**
 * Caption layout whose caption is an icon glyph of the icon font; the glyph dims while pressed.
 */
public class IconNode extends CaptionLayout {

    public IconNode(Context context) {
        super(context);
        captionLbl.applyStyles("label.icon.colored");
    }

    @Override
    public void onDown() {
        // Dims only with a click listener: without one no onUp follows, so the glyph would stay
        // dimmed.
        if (hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
    }
}
