package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import de.elbetec.libs.forms.FormField;

/** A gap to fill in with a few words, on one line. */
public class StringFillView extends StringView {

    public StringFillView(FormField field, Context context) {
        super(field, context);
        // A single line, so Enter adds no line break.
        input.setSingleLine(true);
    }
}
