/*
 * A pressable row with an icon glyph followed by a caption, built on LayoutComponent. The
 * constructor creates both labels, but they are placed into the layout only in onAttachToLayout.
 * onDown and onUp dim and restore both labels while the row is pressed.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class DoctorIconButton extends LayoutComponent {

    private TextLayout iconLbl;
    private TextLayout captionLbl;

    public DoctorIconButton(Context context) {
        super(context);

        this.iconLbl = new TextLayout(getContext());
        iconLbl.applyStyles("label.icon.IBIcon");
        // Leaves a 10 dp gap between the glyph and the caption.
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));

        this.captionLbl = new TextLayout(getContext());
        captionLbl.applyStyles("label.IBLabel");
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.appendChild(iconLbl);
        layout.appendChild(captionLbl);
    }

    @Override
    public void onDown() {
        // Dimming happens only when a click listener is set, so a passive button gives no press
        // feedback; onUp restores alpha in every case.
        if(hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
            iconLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
        iconLbl.view.setAlpha(1.0f);
    }

    public void setCaption(String c) {
        captionLbl.setText2(c);
        // Marks the caption for re-measuring, since new text can change its size; setIcon does not
        // do this.
        captionLbl.dirty();
    }

    public void setIcon(String icon) {
        iconLbl.setText2(icon);
    }

}
