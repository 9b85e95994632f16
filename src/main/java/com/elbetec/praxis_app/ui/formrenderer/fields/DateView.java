/*
 * Shows a white row with the field's caption on the left and its value on the right, or the
 * pick_date text while the value is empty. Unless the field is locked, a tap opens a
 * DatePickerDialog that starts from the current value. The chosen date is written to the form as
 * dd.MM.yyyy, then the view is refreshed and the whole layout is recomputed from the top.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import common.Strings;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.Calendar;
import java.util.Locale;

/** A date, "dd.MM.yyyy", picked in the device's date dialog (today when there is none yet). */
public class DateView extends FieldView {
    private final TextLayout captionLbl;
    private final TextLayout valueLbl;

    public DateView(FormField field, Context context) {
        super(field, context);
        YLayout row = new YLayout(context);
        row.view.setBackgroundColor(Color.WHITE);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        row.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        row.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(14));
        appendChild(row);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setFlex(1f);
        row.appendChild(captionLbl);
        valueLbl = new TextLayout(context);
        valueLbl.applyStyles("label.colored.rightAligned");
        row.appendChild(valueLbl);
        if (!field.locked) {
            row.view.setOnClickListener(v -> pick(context));
        }
        createErrorBlock(context);
    }

    private void pick(Context context) {
        Calendar date = Calendar.getInstance();
        // A value of three dot-separated numbers is read as day, month and year; any other number
        // of parts leaves today's date as the dialog's start.
        String[] parts = getField().value.split("\\.");
        if (parts.length == 3) {
            // Calendar months count from 0, hence the -1 here and the +1 when the picked date is
            // written back.
            date.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
        }
        new DatePickerDialog(context, (picker, year, month, day) -> {
            // Day and month are zero-padded to two digits and the year to four, which gives the
            // same three-part shape that pick splits on.
            getField().getForm().setValue(getField().name, String.format(Locale.GERMANY, "%02d.%02d.%04d", day, month + 1, year));
            applyField(false, true);
            // The new text can change the row's size, so the layout is recomputed from the topmost
            // YLayout.
            getTopmostYLayout().applyToChildren();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        captionLbl.setText2(getField().getNiceTitle());
        captionLbl.dirty();
        valueLbl.setText2(getField().value.isEmpty() ? Strings.get("pick_date") : getField().value);
        valueLbl.dirty();
    }
}
