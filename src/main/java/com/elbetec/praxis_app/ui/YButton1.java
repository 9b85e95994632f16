package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.YLayout;

/** A layout whose view is a pressable button; the button's layout is this one. */
public class YButton1 extends YLayout {

    public YButton1(Context context) {
        LayoutComponent btn = new LayoutComponent(context);
        view = btn;
        btn.layout = this;
    }

    public LayoutComponent getButton() {
        return (LayoutComponent) view;
    }
}
