/*
 * Holds a small red label on a white background with side and bottom padding; setText replaces the
 * label's text and calls dirty on it.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/** The error under a field: its text in red on white. */
public class ErrorBlock extends YLayout {
    private final TextLayout label;

    public ErrorBlock(Context context) {
        super(context);
        view.setBackgroundColor(Color.WHITE);
        setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        label = new TextLayout(context);
        label.applyStyles("label.small");
        // The colour is set in code, after the styles have been applied.
        label.setTextColor2(Color.RED);
        appendChild(label);
    }

    public void setText(String text) {
        label.setText2(text);
        label.dirty();
    }
}
