/*
 * Shows the field's title and subtitle as one gray text in a white block with 16dp padding; the
 * text is set again on each applyField.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

/** A paragraph of explanation: the title, and the subtitle below it. */
public class TextView extends FieldView {
    private final TextLayout textLbl;

    public TextView(FormField field, Context context) {
        super(field, context);
        view.setBackgroundColor(Color.WHITE);
        setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        textLbl = new TextLayout(context);
        textLbl.applyStyles("label.darkGray");
        appendChild(textLbl);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        FormField field = getField();
        // An empty subtitle shows only the title; otherwise a blank line separates them, as in
        // "Title\n\nSubtitle".
        textLbl.setText2(field.subtitle.isEmpty() ? field.title : field.title + "\n\n" + field.subtitle);
        textLbl.dirty();
    }
}
