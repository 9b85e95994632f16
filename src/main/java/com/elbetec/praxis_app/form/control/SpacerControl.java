/*
 * Shows a SpacerField as an empty, transparent block whose height comes from the field.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;

import de.elbetec.libs.layout.LayoutDimens;

/**
 * The empty room of a SpacerField.
 */
public class SpacerControl extends Control {

    public SpacerControl(Context context) {
        super(context);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        setBackgroundColor(Color.TRANSPARENT);
        // The field has to be a SpacerField; its height is in dp and is converted to pixels for
        // the layout.
        getLayout().setHeight(LayoutDimens.dpToPx(((SpacerField) field).height));
    }
}
