/*
 * Shows a form field whose value is one integer duration in the finest unit its mode names, and
 * edits it in a dialog of number pickers. Tapping the value label parses the field value, and
 * decomposeValue splits it into the stored fields. The picker listeners then update those fields.
 * The OK button first renders them with displayValue, then calculateStoredValue folds them back
 * into one integer, writes it to the form and zeroes them. applyField uses decomposeValue and
 * displayValue to show a value that is already set. The mode string picks the pickers, and
 * findOutSmallestUnit picks the unit from it.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.IllegalFormatConversionException;
import java.util.List;

public class DurationPickerView extends FieldView {

    /**
     * Left-hand caption, flexed to fill the row; applyField sets its text from the field title.
     */
    private final TextLayout captionLbl;
    /**
     * Right-hand value text, which also opens the picker dialog when tapped.
     */
    private final TextLayout valueLbl;
    /**
     * Kept as a field so the month section and its listener can reach the year picker after it is
     * built.
     */
    private NumberPicker numberPickerYear;
    private NumberPicker numberPickerMonth;
    /**
     * The stored fields hold the duration while it is being edited. They are shared by the
     * listeners, decomposeValue, displayValue and calculateStoredValue.
     */
    private int storedYear = 0;
    private int storedMonth = 0;
    private int storedDay = 0;
    private int storedHour = 0;
    private int storedMinute = 0;
    /**
     * Lowercased in the constructor, so every contains check on it ignores case.
     */
    private String mode = "";
    /**
     * In year-only mode min and max bound the year picker directly; with a month picker they count
     * months.
     */
    private int min = 0;
    private int max = 2400;

    public DurationPickerView(FormField formField, Context context) {

        super(formField, context);


        // contains checks also match longer words, so a mode of "minutes" still counts as
        // "minute".
        mode = formField.mode.toLowerCase();
        if (formField.properties.containsKey("min")) {
            try {
                min = Integer.parseInt(formField.properties.get("min"));
            } catch (NumberFormatException e) {
                //ok min bleibt 0
            }
        }

        if (formField.properties.containsKey("max")) {
            try {
                max = Integer.parseInt(formField.properties.get("max"));
            } catch (NumberFormatException e) {
                //ok max bleibt 2400
            }
        }

        // One row holds the caption on the left and the fixed 150 dp value label on the right.
        YLayout ll = new YLayout(context);
        ll.view.setBackgroundColor(0xFFFFFFFF);
        ll.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        ll.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        ll.setFlexDirection(YogaFlexDirection.ROW);
        ll.setAlignItems(YogaAlign.CENTER);
        appendChild(ll);


        captionLbl = new TextLayout(context);
        captionLbl.setMinWidth(LayoutDimens.dp(150));
        captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        captionLbl.setFlex(1f);
        captionLbl.applyStyles("label.black");
        ll.appendChild(captionLbl);

        valueLbl = new TextLayout(context);
        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setWidth(LayoutDimens.dp(150));
        ll.appendChild(valueLbl);

        // Each tap rebuilds the whole dialog from the current field value, so edits from a
        // cancelled dialog are dropped.
        valueLbl.view.setOnClickListener(v -> {
            int val = 0;
            if (getField().value != null && !getField().value.isEmpty()) {
                try {
                    val = Integer.parseInt(getField().value);
                } catch (NumberFormatException e) {
                    //ungueltiger Wert, bleibt 0
                }
            }
            // A missing or non-numeric value reaches decomposeValue as 0, which leaves every
            // picker at zero.
            decomposeValue(val);
            Context ctx;
            // On Samsung devices running Android 5.0 or 5.1 the pickers use a context whose string
            // formatting catches format errors.
            if (isBrokenSamsungDevice()) {
                ctx = getFixingContext(getContext());
            } else {
                ctx = getContext();
            }
            LinearLayout linearLayout = new LinearLayout(ctx);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);

            // The pickers are added left to right in the order year, month, day, hour, minute,
            // each followed by its unit label.
            if (mode.contains("year")) {
                numberPickerYear = new NumberPicker(ctx);
                numberPickerYear.setMinValue(min); // Minimum-Wert
                numberPickerYear.setMaxValue(max); // Maximum-Wert
                numberPickerYear.setWrapSelectorWheel(false);
                numberPickerYear.setValue(storedYear);
                numberPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        storedYear = newVal;
                    }
                });

                TextLayout labelLayout = new TextLayout(ctx);
                labelLayout.setText2("J.");

                LinearLayout linearLayoutLabel = new LinearLayout(ctx);
                linearLayoutLabel.setOrientation(LinearLayout.VERTICAL);
                linearLayoutLabel.setGravity(Gravity.CENTER_VERTICAL);
                linearLayoutLabel.addView(labelLayout.view);

                linearLayout.addView(numberPickerYear);
                linearLayout.addView(linearLayoutLabel);
            }

            if (mode.contains("month")) {

                numberPickerMonth = new NumberPicker(ctx);
                // With a year picker, min and max are month counts, so the years run from
                // min / 12 to max / 12.
                if (numberPickerYear != null) {
                    numberPickerYear.setMinValue(min / 12);
                    numberPickerYear.setMaxValue(max / 12);
                    numberPickerYear.setValue(storedYear);
                    // setValue clamps into the new range, and reading the value back keeps
                    // storedYear equal to what the picker shows.
                    storedYear = numberPickerYear.getValue();
                }
                // The lowest month comes from min taken as a count of months. When min is 15,
                // the months start at 3 in year 1.
                numberPickerMonth.setMinValue(numberPickerYear == null || storedYear == min / 12 ? min % 12 : 0);
                numberPickerMonth.setMaxValue(numberPickerYear != null && storedYear == max / 12 ? max % 12 : 11);
                numberPickerMonth.setWrapSelectorWheel(false);
                numberPickerMonth.setValue(storedMonth);
                // Read back for the same reason: a stored month outside the narrowed range is
                // clamped by the picker.
                storedMonth = numberPickerMonth.getValue();

                // This replaces the year listener set above only when both pickers exist. It keeps
                // the month range inside min and max. At year min / 12 the months start at min % 12. At
                // year max / 12 they end at max % 12. With max 2400 that is year 200, month 0.
                if (numberPickerYear != null) {
                    numberPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            storedYear = newVal;
                            // The min and max bounds are read as month counts here, as in the
                            // year picker range.
                            if (newVal == getMin() / 12) {
                                int minMonths = getMin();
                                getNumberPickerMonth().setMinValue(minMonths % 12);
                            } else {
                                getNumberPickerMonth().setMinValue(0);
                            }
                            if (newVal == getMax() / 12) {
                                int maxMonths = getMax();
                                getNumberPickerMonth().setMaxValue(maxMonths % 12);
                            } else {
                                getNumberPickerMonth().setMaxValue(11);
                            }
                            // Narrowing the month range can clamp the month picker, so storedMonth
                            // is refreshed from it.
                            storedMonth = getNumberPickerMonth().getValue();
                        }
                    });
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                params.leftMargin = LayoutDimens.dp(40);

                numberPickerMonth.setLayoutParams(params);

                // Set after the year listener so that month changes update only storedMonth.
                numberPickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        storedMonth = newVal;
                    }
                });

                TextLayout labelLayout = new TextLayout(ctx);
                labelLayout.setText2("M.");

                LinearLayout linearLayoutLabel = new LinearLayout(ctx);
                linearLayoutLabel.setOrientation(LinearLayout.VERTICAL);
                linearLayoutLabel.setGravity(Gravity.CENTER_VERTICAL);
                linearLayoutLabel.addView(labelLayout.view);

                linearLayout.addView(numberPickerMonth);
                linearLayout.addView(linearLayoutLabel);
            }
            if (mode.contains("day")) {
                // Days run from 0 to 31 with no link to the month picker.
                NumberPicker numberPicker = new NumberPicker(ctx);
                numberPicker.setMinValue(0); // Minimum-Wert
                numberPicker.setMaxValue(31); // Maximum-Wert
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setValue(storedDay);
                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        storedDay = newVal;
                    }
                });

                TextLayout labelLayout = new TextLayout(ctx);
                labelLayout.setText2("T");

                LinearLayout linearLayoutLabel = new LinearLayout(ctx);
                linearLayoutLabel.setOrientation(LinearLayout.VERTICAL);

                // Sized in raw pixels, unlike the dp margins used by the other sections.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        40, 60
                );
                params.gravity = Gravity.CENTER;
                linearLayoutLabel.setLayoutParams(params);
                linearLayoutLabel.addView(labelLayout.view);

                linearLayout.addView(numberPicker);
                linearLayout.addView(linearLayoutLabel);
            }

            if (mode.contains("hour")) {
                NumberPicker numberPicker = new NumberPicker(ctx);
                numberPicker.setMinValue(0); // Minimum-Wert
                // The hour range allows 24; choosing 24 sets storedMinute to 0, though the minute
                // picker keeps showing its old value.
                numberPicker.setMaxValue(24); // Maximum-Wert
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setValue(storedHour);
                numberPicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                numberPicker.setOnValueChangedListener((NumberPicker.OnValueChangeListener) (picker, oldVal, newVal) -> {
                    storedHour = newVal;
                    if (newVal == 24) {
                        storedMinute = 0;
                    }
                });

                TextLayout labelLayout = new TextLayout(ctx);
                labelLayout.setText2("Std.");

                LinearLayout linearLayoutLabel = new LinearLayout(ctx);
                linearLayoutLabel.setOrientation(LinearLayout.VERTICAL);
                linearLayoutLabel.setGravity(Gravity.CENTER_VERTICAL);
                linearLayoutLabel.addView(labelLayout.view);

                linearLayout.addView(numberPicker);
                linearLayout.addView(linearLayoutLabel);
            }

            if (mode.contains("minute")) {

                // The minute picker moves in steps of the field's resolution. With resolution 15,
                // maxIndex is 59 / 15 = 3 and the labels are 0, 15, 30 and 45.
                int maxIndex = 59 / getField().resolution;

                String[] values = new String[maxIndex + 1];
                for (int a = 0; a < values.length; a++) {
                    values[a] = "" + (a * getField().resolution);
                }

                NumberPicker numberPicker = new NumberPicker(ctx);
                numberPicker.setDisplayedValues(values);
                numberPicker.setMaxValue(values.length - 1); // Maximum-Wert
                numberPicker.setWrapSelectorWheel(false);
                // The picker works with step indexes, so minutes are divided by the resolution
                // here and multiplied back in the listener. For example, 30 minutes becomes index
                // 2.
                numberPicker.setValue(storedMinute / getField().resolution);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.leftMargin = LayoutDimens.dp(30);
                numberPicker.setLayoutParams(params);
                numberPicker.setOnValueChangedListener((NumberPicker.OnValueChangeListener) (picker, oldVal, newVal) -> {
                    // At hour 24 any minute choice is stored as 0.
                    storedMinute = newVal * getField().resolution;
                    if (storedHour == 24) {
                        storedMinute = 0;
                    }
                });

                TextLayout labelLayout = new TextLayout(ctx);
                labelLayout.setText2("Min.");

                LinearLayout linearLayoutLabel = new LinearLayout(ctx);
                linearLayoutLabel.setOrientation(LinearLayout.VERTICAL);
                linearLayoutLabel.setGravity(Gravity.CENTER_VERTICAL);
                linearLayoutLabel.addView(labelLayout.view);

                linearLayout.addView(numberPicker);
                linearLayout.addView(linearLayoutLabel);
            }

            final Dialog alertDialog = new Dialog(ctx);
            LinearLayout linearColumn = new LinearLayout(ctx);
            linearColumn.setOrientation(LinearLayout.VERTICAL);
            linearColumn.addView(linearLayout);


            IconNode cancel = new IconNode(ctx);
            cancel.setCaption("  Abbrechen  ");
            cancel.applyCaptionStyles("button.black-white-rounded");
            // The layout has not been measured yet at this point, so this logs the width before
            // layout.
            Log.d("linearLayoutWidth", "" + linearLayout.getWidth());

            cancel.setPadding(20, 0, 120, 20);
            // Cancel only closes the dialog. The stored fields keep the edits, and the next tap
            // overwrites them through decomposeValue.
            cancel.setOnClickListener(v2 -> {
                alertDialog.dismiss();
            });
            IconNode ok = new IconNode(ctx);
            ok.setCaption("  Übernehmen  ");
            ok.setPadding(0, 0, 20, 20);
            ok.applyCaptionStyles("button.black-white-rounded");
            ok.setOnClickListener(v3 -> {
                // displayValue must run before calculateStoredValue, which zeroes the stored
                // fields it reads.
                String s = displayValue();
                valueLbl.setText2(s);
                calculateStoredValue();
                alertDialog.dismiss();
            });

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(cancel.getLayout().view);
            row.addView(ok.getLayout().view);
            linearColumn.addView(row);

            alertDialog.setContentView(linearColumn);


            alertDialog.show();
        });


        createErrorBlock(context);
    }

    /**
     * Splits an integer in the finest unit into the stored fields. Days use 365 per year and 30
     * per month, but months alone use 12 per year. For example, in minute mode 1500 gives 25
     * hours, which is 1 day and 1 hour, with 0 minutes. If the mode names no unit, all fields stay
     * 0.
     */
    private void decomposeValue(int val) {
        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
        if (findOutSmallestUnit() == 5) {   //jahre
            storedYear = val;
        } else if (findOutSmallestUnit() == 4) {    //monate
            storedYear = val / 12;
            storedMonth = val % 12;
        } else if (findOutSmallestUnit() == 3) {    //tage
            storedYear = val / 365;
            storedMonth = (val % 365) / 30;
            storedDay = (val % 365) % 30;
        } else if (findOutSmallestUnit() == 2) {    //stunden
            storedYear = (val / 24) / 365;
            storedMonth = ((val / 24) % 365) / 30;
            storedDay = ((val / 24) % 365) % 30;
            storedHour = val % 24;
        } else if (findOutSmallestUnit() == 1) {    //minuten
            storedYear = ((val / 60) / 24) / 365;
            storedMonth = (((val / 60) / 24) % 365) / 30;
            storedDay = (((val / 60) / 24) % 365) % 30;
            storedHour = (val / 60) % 24;
            storedMinute = val % 60;

        }
    }

    /**
     * Builds the label text from the stored fields, such as "1 Jahr u. 3 Monate", using singular
     * words for 1 and plural words above 1.
     */
    private String displayValue() {
        String s;
        List<String> list = new ArrayList<>();
        if (mode.contains("year") || storedYear > 0) {
            if (storedYear > 0) {
                String string;
                if (storedYear > 1) {
                    string = "Jahre";
                } else {
                    string = "Jahr";
                }
                list.add(storedYear + " " + string);
            }
        }

        if (mode.contains("month") || storedMonth > 0) {
            if (storedMonth > 0) {
                String string;
                if (storedMonth > 1) {
                    string = "Monate";
                } else {
                    string = "Monat";
                }
                list.add(storedMonth + " " + string);
            }
        }

        if (mode.contains("day") || storedDay > 0) {
            if (storedDay > 0) {
                String string;
                if (storedDay > 1) {
                    string = "Tage";
                } else {
                    string = "Tag";
                }
                list.add(storedDay + " " + string);
            }

        }

        // Unlike years, months and days, hours and minutes are listed only when the mode names
        // them.
        if (mode.contains("hour")) {
            if (storedHour > 0) {
                list.add(storedHour + " Std.");
            }
        }

        if (mode.contains("minute")) {
            if (storedMinute > 0) {
                list.add(storedMinute + " Min.");
            }

        }

        // Units in the mode, and years, months and days above them that decomposeValue filled,
        // are joined when nonzero. If none are left, a zero label for the finest unit is shown.
        s = String.join(" u. ", list);

        if (s.isEmpty()) {
            if (mode.contains("minute")) {
                s = "0 Min.";
            } else if (mode.contains("hour")) {
                s = "0 Std.";
            } else if (mode.contains("day")) {
                s = "0 Tage";
            } else if (mode.contains("month")) {
                s = "0 Mon.";
            } else if (mode.contains("year")) {
                s = "0 J.";
            } else {
                s = "0";
            }
        }
        return s;
    }

    /**
     * Wraps the context so that its Resources are built once, on first use, and then reused for
     * every later call.
     */
    private Context getFixingContext(Context base) {
        return new ContextWrapper(base) {
            private Resources wrappedResources;

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                if (wrappedResources == null) {
                    wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                // If a format conversion does not fit its argument, each use of
                                // that conversion in the template is replaced by %s. The template
                                // is then formatted again with the configuration locale.
                                return super.getString(id, args);
                            } catch (IllegalFormatConversionException e) {
                                Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed: " + e.getMessage());
                                String template = super.getString(id);
                                template = template.replaceAll("%" + e.getConversion(), "%s");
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
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    /**
     * True only for a Samsung manufacturer string, compared ignoring case, and an SDK level from
     * Lollipop to Lollipop MR1 inclusive.
     */
    private boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * The base class shows or hides the view and handles validation. This override then fills the
     * caption, and fills the value label when paintFields is true.
     */
    @Override
    public void applyField(boolean rebind, boolean paintFields) {
        super.applyField(rebind, paintFields);
        final FormField f = getField();
        if (f == null) return;

        captionLbl.setText2(f.getNiceTitle());
        captionLbl.dirty();

        if (f.properties.containsKey("hint")) {
            // The hint is shown first. When paintFields is true it is replaced by the painted
            // value below.
            valueLbl.setText2(f.properties.get("hint"));
        }

        String value;
        if (paintFields) {
            if (f.value != null && !f.value.isEmpty()) {
                Log.d("fieldValue", f.value);
                // The value is parsed here without a catch, unlike in the tap handler, which falls
                // back to 0.
                int val = Integer.parseInt(f.value);
                decomposeValue(val);
                value = displayValue();
            } else {
                if (f.properties.containsKey("hint")) {
                    value = f.properties.get("hint");
                } else {
                    value = "Auswählen";
                }
            }

            valueLbl.setText2(value);
        }

    }

    /**
     * Inverse of decomposeValue for the same unit. For example, in day mode 1 year, 2 months and 3
     * days gives 365 + 60 + 3 = 428. The result is written to the form as text when a field and
     * form exist, and the stored fields are then zeroed.
     */
    public void calculateStoredValue() {

        int calculatedValue = 0;

        if (findOutSmallestUnit() == 5) {   //jahre
            calculatedValue = storedYear;
        } else if (findOutSmallestUnit() == 4) {    //monate
            calculatedValue = (storedYear * 12) + storedMonth;
        } else if (findOutSmallestUnit() == 3) {    //tage
            calculatedValue = (storedYear * 365) + ((storedMonth * 30) + storedDay);
        } else if (findOutSmallestUnit() == 2) {    //stunden
            calculatedValue = ((storedYear * 365) + ((storedMonth * 30) + storedDay)) * 24 + storedHour;
        } else if (findOutSmallestUnit() == 1) {    //minuten
            calculatedValue = (((storedYear * 365) + ((storedMonth * 30) + storedDay)) * 24 + storedHour) * 60 + storedMinute;
        }

        if(getField() != null) {
            if (getField().getForm() != null) {
                getField().getForm().setValue(getField().name, calculatedValue + "");
            }
        }

        storedYear = 0;
        storedMonth = 0;
        storedDay = 0;
        storedHour = 0;
        storedMinute = 0;
    }

    /**
     * Each later check overrides the earlier ones, so the finest unit in the mode wins, from 5 for
     * years down to 1 for minutes. It returns 0 when the mode names no unit.
     */
    public int findOutSmallestUnit() {
        int smallestUnit = 0;
        if (mode.contains("year")) {
            smallestUnit = 5;
        }

        if (mode.contains("month")) {
            smallestUnit = 4;
        }

        if (mode.contains("day")) {
            smallestUnit = 3;
        }

        if (mode.contains("hour")) {
            smallestUnit = 2;
        }

        if (mode.contains("minute")) {
            smallestUnit = 1;
        }
        return smallestUnit;
    }

    private NumberPicker getNumberPickerMonth() {
        return numberPickerMonth;
    }

    private int getMin() {
        return min;
    }

    private int getMax() {
        return max;
    }


}
