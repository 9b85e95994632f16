/*
 * Lays out one picker row of fixed 42dp height with the name filling the width and a check glyph
 * at the right end; setCalendar fills both from a CalendarInfo.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.messages.adapters.CalendarInfo;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

/**
 * A 42dp row of the calendar picker: the calendar's name, with a check mark when it is the chosen
 * one.
 */
public class CalendarCell extends CellWithMargin {

    private final TextLayout nameLbl;
    private final TextLayout checkLbl;

    public CalendarCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // With no vertical padding, the fixed height alone sets the row height, and the centred
        // items sit in the middle of it.
        contLo.setPadding(YogaEdge.VERTICAL, 0);
        contLo.setHeight(LayoutDimens.dp(42));

        nameLbl = new TextLayout(context);
        nameLbl.applyStyles("label.black");
        contLo.appendChild(nameLbl);
        nameLbl.setFlex(1f);

        checkLbl = new TextLayout(context);
        checkLbl.applyStyles("label.icon.colored");
        contLo.appendChild(checkLbl);
    }

    public void setCalendar(CalendarInfo calendar) {
        nameLbl.setText2(calendar.name);
        checkLbl.setText2(calendar.checked ? "\ue5ca" : "");
        // Marks both labels for a new measure, since their text changed and the old sizes would
        // otherwise be kept.
        nameLbl.dirty();
        checkLbl.dirty();
    }
}
