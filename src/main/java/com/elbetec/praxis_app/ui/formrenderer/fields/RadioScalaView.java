package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import de.elbetec.libs.forms.FormField;

/** Options of a scale, one below the other. */
public class RadioScalaView extends RadioView {

    /**
     * Behaves exactly as RadioView; only the type differs.
     */
    public RadioScalaView(FormField field, Context context) {
        super(field, context);
    }
}
