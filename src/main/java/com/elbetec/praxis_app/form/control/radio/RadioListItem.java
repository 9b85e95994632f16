/*
 * Draws one radio option: a caption that takes the free width of a row and a status glyph at the
 * right edge. The labels are created in the constructor, but they are added to the row only in
 * onAttachToLayout. setCaption updates the text, and setChecked swaps the glyph and its colour
 * style.
 */
package com.elbetec.praxis_app.form.control.radio;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.LayoutView;
import de.elbetec.libs.layout.TextLayout;

/**
 * One option of a RadioControl: its caption and a radio button glyph on the right.
 */
public class RadioListItem extends LayoutView {

    public String value;
    public String caption;

    private final TextLayout captionLbl;
    private final TextLayout iconLbl;

    public RadioListItem(Context context) {
        super(context);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        iconLbl = new TextLayout(context);
        iconLbl.setText2("\ue836");
        // The glyph starts in the unchecked form, the same one setChecked(false) sets.
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(4));
        layout.appendChild(captionLbl);
        // Flex 1 lets the caption take up the remaining width, which pushes the glyph to the right
        // end.
        captionLbl.setFlex(1);
        layout.appendChild(iconLbl);
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dpToPx(10));
    }

    public void setCaption(String caption) {
        this.caption = caption;
        captionLbl.setText2(caption);
        // dirty marks the caption for a new measurement, so a longer or shorter text changes the
        // row height.
        captionLbl.dirty();
    }

    public void setChecked(boolean checked) {
        // Each state has its own glyph and its own colour style.
        iconLbl.setText2(checked ? "\ue837" : "\ue836");
        iconLbl.applyStyles(checked ? "label.iconMaterial.bigIcon.darkColored" : "label.iconMaterial.bigIcon.lightGray");
    }
}
