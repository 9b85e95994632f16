/*
 * Builds a white, padded row in which an icon label sits before the caption label, both centred
 * vertically. The constructor creates the icon label with a right margin. onAttachToLayout appends
 * the icon first and then the caption, and lets the caption take the width that is left. The
 * icon's text and styles can be changed at any time through setIcon and applyIconStyles.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

/**
 * A white row with an icon glyph before its caption, e.g. one choice of a list of answers. The
 * caption is shown as given (not upper cased).
 */
public class YTextIconButton extends CaptionLayout {

    /**
     * Created in the constructor, so setIcon and applyIconStyles already work before the row is
     * attached to a layout.
     */
    protected TextLayout iconLbl;

    public YTextIconButton(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        iconLbl = new TextLayout(getContext());
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(12));
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(8));
        layout.appendChild(iconLbl);
        layout.appendChild(captionLbl);
        // Flex 1 lets the caption grow, so the icon keeps only its own width plus its 12dp margin.
        captionLbl.setFlex(1);
    }

    @Override
    public void setCaption(String caption) {
        setCaption(caption, false);
    }

    public String getCaption() {
        return captionLbl.getText();
    }

    public void setIcon(String icon) {
        iconLbl.setText2(icon);
        iconLbl.dirty();
    }

    public void applyIconStyles(String styles) {
        iconLbl.applyStyles(styles);
        iconLbl.dirty();
    }
}
