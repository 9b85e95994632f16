/*
 * Base row for form controls: it builds its UI when attached to a layout and holds the Field it
 * shows. Subclasses call super.createUI first and then restyle and add views. They override
 * setField and call super first, so field is set before they read it.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.LayoutView;

public class Control extends LayoutView {

    protected static final String TAG = "Form.Control";

    /**
     * Field.
     */
    public Field field;


    /**
     * Constructor.
     *
     * @param context Context
     */
    public Control(final Context context) {
        super(context);
    }

    @Override
    public void onAttachToLayout() {
        this.createUI();
    }

    protected void createUI() {
        this.setBackgroundColor(Color.WHITE);

        this.layout.setFlexDirection(YogaFlexDirection.COLUMN);
        this.layout.setAlignItems(YogaAlign.STRETCH);

        // The bottom margin spaces stacked controls apart.
        this.layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.defaultMargin());

        // Lets children with negative margins, as the icons in subclasses use, draw past the row's
        // bounds.
        this.setClipChildren(false);
    }

    public void setField(final Field field) {
        this.field = field;
    }
}
