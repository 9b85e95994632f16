/*
 * Base view for form fields. It adds a bottom margin and provides a factory that picks the view
 * subclass from the field's type and control. It also shows or hides the view and an error block
 * from the field's disabled flag and its validation result. create builds the view and then calls
 * applyField once.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.ui.formrenderer.BasicFieldView;
import com.elbetec.praxis_app.ui.formrenderer.form.ErrorBlock;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;

public class FieldView extends BasicFieldView {


    /**
     * Log tag used when applyField finds no field.
     */
    protected final String TAG = "frm:";

    /**
     * Created only through createErrorBlock; clearErrors skips it while it is null.
     */
    private ErrorBlock errorBlock;

    public FieldView(FormField formField, Context context2) {
        super(formField, context2);

        setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(4));

    }

    /**
     * Dispatches first on type and then, for string, radio and checkbox, on control. A duration
     * picker is reachable through type "durationpicker" and through a string field with that
     * control. An unknown type returns null.
     */
    public static FieldView create(FormField formField, Context context) {
        FieldView fw = null;
        if (formField.type.equals("caption")) {
            fw = new CaptionView(formField, context);
        } else if (formField.type.equals("string")) {
            if (formField.control.equals("temperature")) {
                fw = new TemperatureView(formField, context);
            } else if (formField.control.equals("date")) {
                fw = new DateView(formField, context);
            } else if (formField.control.equals("fill_view")) {
                fw = new StringFillView(formField, context);
            } else if (formField.control.contains("rating_bar")){
                fw = new RadioRateView(formField, context);
            } else if (formField.control.equals("textarea")) {
                fw = new TextAreaView(formField, context);
            } else if (formField.control.equals("durationpicker")) {
                fw = new DurationPickerView(formField, context);
            } else {
                fw = new StringView(formField, context);
            }
        } else if (formField.type.equals("text")) {
            fw = new TextView(formField, context);
        } else if (formField.type.equals("number")) {
            fw = new NumberView(formField, context);
        } else if (formField.type.equals("radio")) {
            if (formField.control.equals("horizontal")) {
                fw = new RadioHorizonDepentView(formField, context);
            } else if (formField.control.equals("ladder")) {
                fw = new RadioLadderView(formField, context);
            } else if (formField.control.contains("emoji")) {
                fw = new RadioEmojiView(formField, context);
            } else if (formField.control.contains("slider")) {
                if(formField.control.contains("dynamic")) {
                    fw = new RadioDynamicSliderView(formField, context);
                } else {
                    fw = new RadioSliderView(formField, context);
                }
            } else if (formField.control.equals("scala")) {
                fw = new RadioScalaView(formField, context);
            } else {
                fw = new RadioView(formField, context);
            }
        } else if (formField.type.equals("radioscala")) {
            fw = new RadioScalaView(formField, context);
        } else if (formField.type.equals("checkbox")) {
            if (formField.control.contains("multiple_columns")) {
                fw = new CheckboxMultiColView(formField, context);
            } else {
                fw = new CheckboxView(formField, context);
            }
        } else if (formField.type.equals("metaquestion")) {
            fw = new MetaquestionView(formField, context);
        } else if (formField.type.equals("countrypicker")) {
            fw = new CountryPickerView(formField, context);
        } else if (formField.type.equals("durationpicker")) {
            fw = new DurationPickerView(formField, context);
        }
        if (fw != null) {
            // Called once the subclass constructor has finished, with validation off and value
            // painting on.
            fw.applyField(false, true);
        }
        return fw;
    }


    /**
     * Disabled fields are hidden through YogaDisplay.NONE. When validate is true and the field
     * holds a value, the first error message is shown, or the errors are cleared if the field is
     * valid. The validation path writes to errorBlock, so a subclass that is validated creates it
     * in its constructor.
     */
    public void applyField(boolean validate, boolean blurred) {
        final FormField f = getField();
        if (f != null) {
            if (f.disabled) {
                setDisplay(YogaDisplay.NONE);
            } else {
                setDisplay(YogaDisplay.FLEX);
            }
            if (!f.noValue && validate) {
                if (!f.isValid()) {
                    final String s = f.getFirstNiceError();
                    errorBlock.setText(s);
                    errorBlock.setDisplay(YogaDisplay.FLEX);
                } else {
                    clearErrors();
                }
            }
        } else {
            Log.e(TAG, "no field!!");
        }
    }

    /**
     * Safe to call before createErrorBlock, since it does nothing while errorBlock is null.
     */
    public void clearErrors() {
        if (errorBlock != null) {
            errorBlock.setDisplay(YogaDisplay.NONE);
        }
    }

    /**
     * Starts hidden and is appended after the subclass's own children, so it sits at the bottom of
     * the field.
     */
    protected void createErrorBlock(Context context) {
        errorBlock = new ErrorBlock(context);
        errorBlock.setDisplay(YogaDisplay.NONE);
        appendChild(errorBlock);
    }

}
