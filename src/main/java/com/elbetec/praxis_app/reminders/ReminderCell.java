/*
 * A list row with a minimum height that shows a reminder alarm's due date as a "next checkup"
 * text. setAlarm must be called to fill the label.
 */
package com.elbetec.praxis_app.reminders;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderCell extends CellWithMargin {
    private TextLayout nameLbl;

    public ReminderCell(Context parent) {
        super(parent);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        contLo.setMinHeight(LayoutDimens.dp(42));

        nameLbl = new TextLayout(parent);
        nameLbl.applyStyles("label.colored");
        contLo.appendChild(nameLbl);
        // Flex 1 lets the label take the rest of the row's width after its left margin.
        nameLbl.setFlex(1);
        nameLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(31));
    }

    public void setAlarm(ReminderAlarm alm) {
        Calendar timeCal = alm.getCal();
        // The locale is fixed, so the date always has a zero-padded day and month and a four-digit
        // year, whatever the device language.
        String dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                .format(timeCal.getTime());
        // The formatted date fills the placeholder in the "next_checkup" string.
        nameLbl.setText2(Strings.format("next_checkup", new String[]{dateString}));
        // The node is marked for re-measuring because the new text can change its size.
        nameLbl.dirty();
    }
}
