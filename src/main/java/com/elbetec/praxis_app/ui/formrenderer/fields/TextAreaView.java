/*
 * A StringView whose input allows line breaks, is at least three lines high and starts its text at
 * the top start corner.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;

import de.elbetec.libs.forms.FormField;

/** A text answer of several lines. */
public class TextAreaView extends StringView {

    public TextAreaView(FormField field, Context context) {
        super(field, context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
    }
}
