/*
 * Builds a one-row entry layout: on the left, a column with the day over the time span, and on the
 * right, a large phase icon; setData fills all three and tints the icon.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * One entry of the sleep diary: its day, its time span and the phase's icon in the phase's colour.
 */
public class EventCell extends CellWithMargin {
    private TextLayout dateLbl;
    private TextLayout durationLbl;
    private TextLayout iconLbl;

    public EventCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        YLayout labelsCont = new YLayout();
        contLo.appendChild(labelsCont);
        // Flex 1 lets the text column take the width the icon leaves, which keeps the icon at the
        // right edge.
        labelsCont.setFlex(1);

        dateLbl = new TextLayout(getContext());
        dateLbl.applyStyles("label.black");
        labelsCont.appendChild(dateLbl);

        durationLbl = new TextLayout(getContext());
        durationLbl.applyStyles("label.gray");
        labelsCont.appendChild(durationLbl);

        iconLbl = new TextLayout(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.bigIcon.darkColored");
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
    }

    public void setData(String day, String duration, String icon, int color) {
        dateLbl.setText2(day);
        durationLbl.setText2(duration);
        iconLbl.setText2(icon);
        // Set after the constructor applied the icon style, so the passed colour replaces any
        // colour that style gave.
        iconLbl.getTextView().setTextColor(color);
    }
}
