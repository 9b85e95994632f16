package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import de.elbetec.libs.forms.FormField;

/** Options (or a number range) on a slider. */
public class RadioSliderView extends RadioDynamicSliderView {

    /**
     * Behaves exactly as RadioDynamicSliderView; only the type differs.
     */
    public RadioSliderView(FormField field, Context context) {
        super(field, context);
    }
}
