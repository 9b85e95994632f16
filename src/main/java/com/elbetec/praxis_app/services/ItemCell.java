package com.elbetec.praxis_app.services;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

/**
 * List row with a leading icon glyph and a name.
 */
public class ItemCell extends CellWithMargin {

    private TextLayout iconLbl;
    private TextLayout nameLbl;

    public ItemCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(16));

        nameLbl = new TextLayout(context);
        contLo.appendChild(nameLbl);
        nameLbl.setFlex(1.0f);
        nameLbl.applyStyles("label.black");
    }

    /**
     * An empty icon takes no room, so the name starts at the left.
     */
    public void setIcon(String icon) {
        iconLbl.setDisplay(icon == null || icon.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        iconLbl.setText2(icon);
        iconLbl.dirty();
    }

    public void setText(String text) {
        nameLbl.setText2(text);
        nameLbl.dirty();
    }
}
