/*
 * Builds a list row with a date label that fills the free width and a fixed 32dp icon label at the
 * right. setData writes the date text, the icon text and the icon's colour.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class EventCell extends CellWithMargin {

    private TextLayout dateLbl;
    private TextLayout iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        YLayout leftLo = new YLayout();
        contLo.appendChild(leftLo);
        leftLo.setFlexDirection(YogaFlexDirection.COLUMN);
        leftLo.setAlignItems(YogaAlign.STRETCH);
        leftLo.setFlex(1);
        // Negative vertical margin pulls the column slightly outside the row's vertical bounds.
        leftLo.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-2));

        dateLbl = new TextLayout(getContext());
        dateLbl.applyStyles("label.black");
        leftLo.appendChild(dateLbl);

        iconLbl = new TextLayout(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        // Fixed width keeps the date column's flex share equal across rows.
        iconLbl.setWidth(LayoutDimens.dp(32));
        // Slight negative right margin and 10dp gap to the date column.
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-3));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
    }

    public void setData(String date_str, String photo_date, String valueStr, String icon, int colour) {
        dateLbl.setText2(date_str);
        iconLbl.setText2(icon);
        iconLbl.getTextView().setTextColor(colour);
    }

}
