package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.common.list.views.BasicHeaderCell;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;

/**
 * The app's header cell: coloured title and label, spaced like the app's other list headers.
 */
public class PABasicHeaderCell extends BasicHeaderCell {

    public PABasicHeaderCell(Context context) {
        super(context);
        // More room above (25 dp) than below (10 dp) sets the header apart from the rows before
        // it.
        setPadding(LayoutDimens.dp(16), LayoutDimens.dp(25), LayoutDimens.dp(16), LayoutDimens.dp(10));
        // Both labels come from BasicHeaderCell and get the same coloured style.
        StyleManager.getInstance().applyStyles(titleLbl, "label.colored");
        StyleManager.getInstance().applyStyles(subtitleLbl, "label.colored");
    }
}
