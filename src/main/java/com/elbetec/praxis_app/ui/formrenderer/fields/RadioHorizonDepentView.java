package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import de.elbetec.libs.forms.FormField;

/** Options of a question that depends on an earlier answer; shown as the option list. */
public class RadioHorizonDepentView extends RadioView {

    /**
     * Behaves exactly as RadioView; only the type differs.
     */
    public RadioHorizonDepentView(FormField field, Context context) {
        super(field, context);
    }
}
