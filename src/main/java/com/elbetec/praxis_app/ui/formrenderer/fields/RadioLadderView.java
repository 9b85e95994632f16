package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import de.elbetec.libs.forms.FormField;

/** Options ordered as the rungs of a ladder, one below the other. */
public class RadioLadderView extends RadioView {

    /**
     * Behaves exactly as RadioView; only the type differs.
     */
    public RadioLadderView(FormField field, Context context) {
        super(field, context);
    }
}
