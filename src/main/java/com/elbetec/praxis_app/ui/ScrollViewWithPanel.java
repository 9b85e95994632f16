package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.widget.ScrollView;

import de.elbetec.libs.layout.YLayout;

/** A scrolling area that fills the rest of its parent; its content goes into panel. */
public class ScrollViewWithPanel extends YLayout {
    public final YLayout panel;

    public ScrollViewWithPanel(Context context) {
        // The ScrollView is this layout's own view, so whatever goes into panel scrolls.
        super(new ScrollView(context));
        setFlex(1);
        panel = new YLayout(context);
        // A ScrollView holds only one direct child, so all content goes into panel.
        appendChild(panel);
    }
}
