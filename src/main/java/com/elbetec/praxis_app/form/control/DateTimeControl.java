/*
 * Shows a form row with a caption on the left and a date-and-time value on the right, and lets the
 * user change that value through a picker dialog. createUI builds the two labels and attaches the
 * click handler. setField fills the labels, so it needs createUI to have run first or the labels
 * are still null. The dialog reads the current date from the DateTimeField at click time and
 * writes the chosen date back to that same field.
 */
package com.elbetec.praxis_app.form.control;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.Date;

public class DateTimeControl extends Control {

    private static final String TAG = "TimeDateControl:";

    public DateTimeControl(Context context) {
        super(context);
    }

    private TextLayout captionLbl;

    private TextLayout dateTimeLbl;

    @Override
    protected void createUI() {
        super.createUI();
        YLayout inner = getLayout();
        inner.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        inner.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(10));
        inner.setFlexDirection(YogaFlexDirection.ROW);
        inner.setAlignItems(YogaAlign.CENTER);
        inner.setMinHeight(LayoutDimens.dpToPx(50));

        captionLbl = new TextLayout(getContext());
        // Flex 1 lets the caption take all the width left over after the fixed 150dp value label.
        captionLbl.setFlex(1);
        captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dpToPx(10));
        captionLbl.applyStyles("label.black");
        inner.appendChild(captionLbl);

        dateTimeLbl = new TextLayout(getContext());
        dateTimeLbl.applyStyles("label.alignRight");
        dateTimeLbl.setWidth(LayoutDimens.dpToPx(150));
        inner.appendChild(dateTimeLbl);


        // The handler only reacts when the bound field is a DateTimeField; for any other field
        // type a tap on the value does nothing.
        dateTimeLbl.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (field instanceof DateTimeField) {
                    // Read on each click, so the dialog opens on the field's latest date rather
                    // than the one present when setField ran.
                    Date startDate = ((DateTimeField)field).getDate();
                    Log.d(TAG, "startDate: " + startDate);

                    // The dialog's tint comes from the "color" property of the ".colored" style.
                    int color = StyleManager.getInstance().getIntValue(".colored", "color");

                    new SingleDateAndTimePickerDialog.Builder(view.getContext())
                            .displayYears(true)
                            .displayMonth(true)
                            .displayDaysOfMonth(true)
                            .displayHours(true)
                            .displayAmPm(false)
                            .displayMinutes(true)
                            .displayDays(true)
                            .mainColor(color)
                            .title(field.caption)
                            .displayListener(picker -> {
                                // A null date leaves the picker on its own default date.
                                if (startDate != null) {
                                    picker.setDefaultDate(startDate);
                                }
                            })
                            .listener(date -> {
                                // The chosen date goes back through setDate with true as the
                                // second argument; in this class the value label text is only ever
                                // written by setField.
                                Log.d(TAG, "got date: " + date);
                                ((DateTimeField)field).setDate(date, true);
                            })
                            .display();
                }
            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        captionLbl.setText2(field.getCaption());
        // Reads this.field rather than the parameter, so it shows whatever super.setField left
        // there; keep the super call first.
        dateTimeLbl.setText2(this.field.value);
    }

}
