/*
 * A single-line text input; for a CountryPickerFied it shows that field's hint, and otherwise it
 * is a StringView on one line.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.elbetec.praxis_app.extform.fields.CountryPickerFied;

import de.elbetec.libs.forms.FormField;

/** A country, typed, with the field's hint. */
public class CountryPickerView extends StringView {

    public CountryPickerView(FormField field, Context context) {
        super(field, context);
        input.setSingleLine(true);
        if (field instanceof CountryPickerFied) {
            input.setHint(((CountryPickerFied) field).hint);
        }
    }
}
