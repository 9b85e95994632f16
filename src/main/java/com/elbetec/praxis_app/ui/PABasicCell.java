/*
 * A white FrameLayout row holding a single TextView in the "label.black" style, with 16dp side
 * padding and 14dp top and bottom padding.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;

/**
 * A plain white list row with one line of text.
 */
public class PABasicCell extends FrameLayout {

    /**
     * The only child view; setText just forwards its text here.
     */
    private final TextView textLbl;

    public PABasicCell(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setPadding(LayoutDimens.dp(16), LayoutDimens.dp(14), LayoutDimens.dp(16), LayoutDimens.dp(14));
        textLbl = new TextView(context);
        addView(textLbl);
        StyleManager.getInstance().applyStyles(textLbl, "label.black");
    }

    public void setText(String text) {
        textLbl.setText(text);
    }
}
