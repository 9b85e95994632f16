/*
 * Renders a section heading in a form as a transparent row with an uppercased label and extra top
 * padding. The text comes from Strings.get with the field's name as key, not from the field's
 * caption.
 */
package com.elbetec.praxis_app.form.control;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class CaptionControl extends Control {

    /**
     * Caption.
     */
    private TextLayout captionLbl;


    /**
     * Constructor.
     *
     * @param context Context
     */
    public CaptionControl(final Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        // Runs after Control.createUI, so it replaces the white background set there.
        this.setBackgroundColor(Color.TRANSPARENT);

        YLayout layout = this.getLayout();

        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));


        layout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        // 20dp on top against 10dp below sets the heading apart from the row above.
        layout.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));

        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);

        this.captionLbl = new TextLayout(this.getContext());
        this.captionLbl.applyStyles("label.darkColored");
        this.getLayout().appendChild(this.captionLbl);

        this.captionLbl.setFlex(1);
    }

    @Override
    public void setField(final Field field) {
        super.setField(field);
        Log.d(TAG, "setting text: "+this.field.name);
        // captionLbl exists only after createUI has run on attachment, so setField has to come
        // later.
        this.captionLbl.setText2(Strings.get(this.field.name).toUpperCase());
    }

}
