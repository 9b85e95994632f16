package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/** A therapy's row: its icon, its name and the patient's, and an arrow when it opens more. */
public class TherapyHeaderCell extends CellWithMargin {
    private final TextLayout iconLbl, nameLbl, patientLbl, arrowLbl;

    public TherapyHeaderCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setText2("\ue3f3");
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(16));

        YLayout texts = new YLayout(context);
        contLo.appendChild(texts);
        texts.setFlex(1.0f);
        nameLbl = new TextLayout(context);
        texts.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        patientLbl = new TextLayout(context);
        texts.appendChild(patientLbl);
        patientLbl.applyStyles("label.colored");

        arrowLbl = new TextLayout(context);
        contLo.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.icon.colored");
        arrowLbl.setText2("\ue5cc");
    }

    /** A null patient name is not shown. */
    public void setTexts(String name, String patientName) {
        nameLbl.setText2(name);
        nameLbl.dirty();
        patientLbl.setDisplay(patientName == null ? YogaDisplay.NONE : YogaDisplay.FLEX);
        patientLbl.setText2(patientName == null ? "" : patientName);
        patientLbl.dirty();
    }

    public void setIconsState(boolean hasIcon, boolean hasArrow) {
        iconLbl.setDisplay(hasIcon ? YogaDisplay.FLEX : YogaDisplay.NONE);
        arrowLbl.setDisplay(hasArrow ? YogaDisplay.FLEX : YogaDisplay.NONE);
    }
}
