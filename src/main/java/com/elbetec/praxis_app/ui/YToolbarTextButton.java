/*
 * Wraps a caption view in a layout node styled as a toolbar button, with 5dp right padding.
 * Caption text and click listeners are forwarded to that view.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

public class YToolbarTextButton extends YLayout {

    public YToolbarTextButton(Context context) {
        // Creates the caption view and hands it to the layout node, and getButton later casts it
        // back.
        super(new CaptionLayout(context));
        getButton().applyCaptionStyles("toolbarbutton");
        setPadding(YogaEdge.RIGHT, LayoutDimens.dp(5));
    }

    public CaptionLayout getButton() {
        // The cast relies on the constructor having passed a CaptionLayout as this node's view.
        return (CaptionLayout) view;
    }

    public void setCaption(String txt) {
        getButton().setCaption(txt);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        getButton().setOnClickListener(listener);
    }
}
