/*
 * Builds a list row with a label that stretches to fill the row and a fixed-width icon label,
 * centered in a horizontal row. The icon switches between two glyphs and styles to show whether
 * the row is checked.
 */
package com.elbetec.praxis_app.account;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class RoleCell extends CellWithMargin{

    private TextLayout nameLbl;
    private TextLayout iconLbl;

    public RoleCell(Context context){
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        nameLbl = new TextLayout(context);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        nameLbl.setFlex(1);

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        // The icon is 32 dp wide. Its negative vertical and right margins pull it outward over the
        // container's edges, and the 10 dp left margin keeps it apart from the name.
        iconLbl.setWidth(LayoutDimens.dpToPx(32));
        iconLbl.setMargin(YogaEdge.VERTICAL, LayoutDimens.dpToPx(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dpToPx(-10));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dpToPx(10));

        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setText2("\ue835");
    }

    /**
     * A null Boolean throws when unboxed. false restores exactly the glyph and style the
     * constructor sets.
     */
    public void setChecked(Boolean checked){
        if(checked){
            iconLbl.setText2("\ue834");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        }else{
            iconLbl.setText2("\ue835");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        }
    }

    public void setText(String text){
        nameLbl.setText2(text);
        // Marks the label's layout node dirty so the next layout pass measures the new text.
        nameLbl.dirty();
    }
}
