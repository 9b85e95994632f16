/*
 * Lays out the checkbox rows that CheckboxView builds two to a line: the list becomes a wrapping
 * row, and each row gets half of its width.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaWrap;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.YLayout;

/** The checkboxes in two columns. */
public class CheckboxMultiColView extends CheckboxView {

    public CheckboxMultiColView(FormField field, Context context) {
        super(field, context);
        list.setFlexDirection(YogaFlexDirection.ROW);
        list.getYogaNode().setWrap(YogaWrap.WRAP);
        for (YLayout row : list.getChildren()) {
            row.setWidthPercent(50f);
        }
    }
}
