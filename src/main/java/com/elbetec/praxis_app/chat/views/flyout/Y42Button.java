/*
 * Extends the icon button with a text label to the right of the icon, which setButtonText fills
 * and which dims while the button is pressed.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class Y42Button extends IconNode {
    protected TextLayout captionLblText;

    public Y42Button(Context context) {
        super(context);

        captionLbl.applyStyles("label.icon.iconMaterial.colored");

        captionLblText = new TextLayout( getContext());
        captionLblText.applyStyles("label.colored");

        captionLblText.setMargin( YogaEdge.LEFT, LayoutDimens.dp(10));
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // A 360dp minimum width with flex-start justification keeps the icon and label
        // left-aligned across a wide row.
        layout.setMinWidth(LayoutDimens.dp(360));

        layout.setJustifyContent(YogaJustify.FLEX_START);

        // The label joins the button's layout here, after super has run; the constructor only
        // styles it.
        layout.appendChild( captionLblText);
    }

    @Override
    public void onDown() {
        super.onDown();
        // Half opacity on the label marks the pressed state; onUp restores full opacity.
        captionLblText.view.setAlpha(0.5f);
    }

    @Override
    public void onUp() {
        super.onUp();
        captionLblText.view.setAlpha(1.0f);
    }

    public void setButtonText( String text) {
        captionLblText.setText2(text);
    }
}
