/*
 * Shows a date form row with caption and value on top and a reset label below. Tapping the value
 * opens a DatePickerDialog seeded from the DateField's date. The picked date returns through
 * onDateSet, which stores it in the field and shows the field's value. Devices matching
 * isBrokenSamsungDevice get a wrapped context for the dialog. setField fills the labels, and for
 * disabled fields hides reset and swaps the picker tap for a toast.
 */
package com.elbetec.praxis_app.form.control;

import common.Strings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IllegalFormatConversionException;

public class DateControl extends Control implements DatePickerDialog.OnDateSetListener {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // A new GregorianCalendar starts at the current time, and set(year, month, day) keeps that
        // time of day; month is zero-based, as DatePicker delivers it.
        Calendar c = new GregorianCalendar();

        c.set(year, monthOfYear, dayOfMonth);

        Log.d("Form.Control", "got date!" + c.getTime());
        // When the field is not a DateField, the picked date goes unused.
        if (this.field instanceof DateField) {

            Log.d("Form.Control", "setting to field");
            ((DateField) this.field).setDate(c.getTime());
            this.valueLbl.setText2(this.field.getValue());
        }

    }

    private TextLayout valueLbl;
    private TextLayout clearLbl;
    private TextLayout captionLbl;


    public DateControl(final Context context) {
        super(context);
    }

    // Wraps the resources so that a broken format string in the date picker does not crash
    private Context getFixingContext(final Context context) {
        return new ContextWrapper(context) {
            // Created once per wrapper on the first getResources call, then reused.
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());

                                // Falls back to the raw template, deletes every "%" plus the
                                // failing conversion character, and formats the rest with the same
                                // args; for conversion 'd' every "%d" is removed.
                                String template = super.getString(id);
                                template = template.replaceAll("%" + e.getConversion(), "");
                                return String.format(getConfiguration().locale, template, args);
                            }
                        }
                    };
                }
                return wrappedResources;
            }
        };
    }

    private boolean isBetweenAndroidVersions(int min, int max) {
        // Both bounds are inclusive.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private boolean isBrokenSamsungDevice() {
        // The manufacturer match ignores case, and only API levels 21 and 22 qualify.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(21, 22));
    }

    @Override
    protected void createUI() {
        super.createUI();

        final YLayout layout = this.getLayout();

        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));

        layout.setFlexDirection(YogaFlexDirection.COLUMN);

        final YLayout topLayout = new YLayout(this.getContext());
        topLayout.setFlexDirection(YogaFlexDirection.ROW);
        topLayout.setAlignItems(YogaAlign.CENTER);

                // Caption and value sit side by side in this row, while the reset label goes below
                // it in the column.
                layout.appendChild(topLayout);

        this.captionLbl = new TextLayout(this.getContext());
        // The caption takes the remaining width, pushing the right-aligned value to the end.
        this.captionLbl.setFlex(1);
        this.captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        this.captionLbl.applyStyles("label.black");

        topLayout.appendChild(this.captionLbl);


        this.valueLbl = new TextLayout(this.getContext());

        this.valueLbl.applyStyles("label.rightAligned");


        // Placeholder until setField or onDateSet shows a real value.
        this.valueLbl.setText2(Strings.get("pick_date"));

        topLayout.appendChild(this.valueLbl);

        this.valueLbl.view.setOnClickListener(v -> {

            Log.d("Form.Control", "Auf DatePickergeklicket!!");
            if (field instanceof DateField) {




                Date date = ((DateField) field).getDate();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                // Only matching devices get the wrapped context; all others use the control's own.
                Context context = this.isBrokenSamsungDevice() ? getFixingContext(getContext()) : getContext();

                // This control is the OnDateSetListener, so the result lands in onDateSet.
                new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH) ).show();


            }

        });


        this.clearLbl = new TextLayout(this.getContext());
        this.clearLbl.setMargin(YogaEdge.TOP,LayoutDimens.dp(16));
        this.clearLbl.applyStyles("label.colored.bold.rightAligned");
        this.clearLbl.setText2("Zur\u00fccksetzen");
        layout.appendChild(this.clearLbl);

        this.clearLbl.view.setOnClickListener(v -> {
            // Empties the field value and puts the placeholder back.
            this.field.setValue("");
            this.valueLbl.setText2(Strings.get("pick_date"));
        });

    }

    @Override
    public void setField(final Field field) {
        super.setField(field);

        this.captionLbl.setText2(field.getCaption());

        // null and empty values both show the placeholder.
        if (field.getValue() == null || field.getValue().isEmpty()) {
            this.valueLbl.setText2(Strings.get("pick_date"));
        } else {
            this.valueLbl.setText2(field.getValue());
        }

        if (!field.enabled) {
            this.clearLbl.setDisplay(YogaDisplay.NONE);
            // Replaces the picker listener set in createUI, so taps only show a toast.
            this.valueLbl.view.setOnClickListener(v -> Toast.makeText(v.getContext(), Strings.get("cannot_change_time"), Toast.LENGTH_LONG).show());
        } else {
            this.clearLbl.setDisplay(YogaDisplay.FLEX);
        }

    }
}
