/*
 * Shows the field's title as a bold black heading, with 16dp side margins and 12dp above it. The
 * label is built once in the constructor and gets its text on each applyField, after the base
 * class has run.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

/** A heading between questions. */
public class CaptionView extends FieldView {
    private final TextLayout captionLbl;

    public CaptionView(FormField field, Context context) {
        super(field, context);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black.textbold");
        captionLbl.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        captionLbl.setMargin(YogaEdge.TOP, LayoutDimens.dp(12));
        appendChild(captionLbl);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        // Uses the raw title, not getNiceTitle as the question views do.
        captionLbl.setText2(getField().title);
        captionLbl.dirty();
    }
}
