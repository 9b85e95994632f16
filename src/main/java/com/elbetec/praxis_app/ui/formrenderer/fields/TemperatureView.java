/*
 * A StringView whose input takes numbers with a decimal point and shows a °C hint, unless the
 * field brings its own hint.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.text.InputType;

import de.elbetec.libs.forms.FormField;

/** A body temperature in °C, with decimals. */
public class TemperatureView extends StringView {

    public TemperatureView(FormField field, Context context) {
        super(field, context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!field.properties.containsKey("hint")) {
            input.setHint("°C");
        }
    }
}
