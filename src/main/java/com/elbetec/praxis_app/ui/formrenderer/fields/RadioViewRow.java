/*
 * Draws one tappable option row: an icon glyph in a fixed 32dp column next to a label that takes
 * the remaining width. setActive switches the glyph between two code points. The constructor sets
 * the same glyph that setActive(true) uses.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class RadioViewRow extends YButton1 {
    /**
     * key is the value written to the form when this row is chosen.
     */
    public String key;
    /**
     * val is a lookup key passed to Strings.get, not the literal label text.
     */
    public String val;
    private final TextLayout descLbl;
    private final TextLayout iconLbl;

    public RadioViewRow(String key, String val, Context context) {
        super(context);
        this.key = key;
        this.val = val;

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.FLEX_START);
        setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(2));

        iconLbl = new TextLayout(context);
        iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
        iconLbl.setWidth(LayoutDimens.dp(32));
        // The negative left margin shifts the icon 3dp past the row's start edge.
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(-3));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(7));
        appendChild(iconLbl);

        descLbl = new TextLayout(context);
        descLbl.applyStyles("label.black");
        // Flex 1 lets the label fill the width left over after the icon column.
        descLbl.setFlex(1f);
        descLbl.setMargin(YogaEdge.TOP, LayoutDimens.dp(4));
        descLbl.setText2(Strings.get(this.val));
        appendChild(descLbl);

        iconLbl.setText2("\ue823");
    }

    /**
     * Only the icon glyph changes; the label and the row's layout stay the same in both states.
     */
    public void setActive(boolean active) {
        if (active) {
            iconLbl.setText2("\ue823");
        } else {
            iconLbl.setText2("\ue805");
        }
    }
}
