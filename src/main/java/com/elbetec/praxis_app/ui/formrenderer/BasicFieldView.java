package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.YLayout;

/** The layout that shows one field of a form, a column of its parts. */
public class BasicFieldView extends YLayout {
    /**
     * Set once; this view always shows the same field.
     */
    private final FormField field;

    public BasicFieldView(FormField field, Context context) {
        super(context);
        this.field = field;
    }

    public FormField getField() {
        return field;
    }
}
