/*
 * Shows a field's value as read-only text on a transparent background, padded and stretched across
 * the form width. createUI creates the single text label and setField fills it, so setField must
 * come after createUI.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class InfoControl extends Control {

    private TextLayout textView;

    public InfoControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();
        setBackgroundColor(Color.TRANSPARENT);
        getLayout().setFlexDirection(YogaFlexDirection.COLUMN);
        getLayout().setAlignItems(YogaAlign.STRETCH);
        getLayout().setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        getLayout().setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(5));
        textView = new TextLayout(getContext());
        getLayout().appendChild(textView);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // The text is set once per setField call; later changes to field.value only appear when
        // setField runs again.
        textView.setText2(field.value);
    }
}
