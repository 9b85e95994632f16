package com.elbetec.praxis_app.services;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * List row with a leading icon glyph and a name, with the patient's name and a date under it.
 */
public class ItemCell extends CellWithMargin {

    private TextLayout iconLbl;
    private TextLayout nameLbl;
    private TextLayout patientLbl;
    private TextLayout dateLbl;
    private TextLayout arrowLbl;

    public ItemCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(16));

        YLayout labels = new YLayout(context);
        contLo.appendChild(labels);
        // The labels fill the width between the icon and the arrow.
        labels.setFlex(1.0f);

        nameLbl = new TextLayout(context);
        labels.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        patientLbl = new TextLayout(context);
        labels.appendChild(patientLbl);
        patientLbl.applyStyles("label.colored");

        dateLbl = new TextLayout(context);
        labels.appendChild(dateLbl);
        dateLbl.applyStyles("label.gray");

        arrowLbl = new TextLayout(context);
        // Added last, so the arrow sits at the right end.
        contLo.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.icon.colored");
        // Patient, date and arrow start hidden; a row shows only the ones it sets.
        setPatientName("");
        setDate("");
        setArrow(false);
    }

    /**
     * An empty icon takes no room, so the name starts at the left.
     */
    public void setIcon(String icon) {
        // When shown, the icon also keeps its 16dp right margin.
        iconLbl.setDisplay(icon == null || icon.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        iconLbl.setText2(icon);
        // Marked dirty so the layout measures the new text.
        iconLbl.dirty();
    }

    public void setText(String text) {
        nameLbl.setText2(text);
        nameLbl.dirty();
    }

    /** The patient's name under the name; empty shows none. */
    public void setPatientName(String name) {
        show(patientLbl, name);
    }

    /** A date or short text under the name; empty shows none. */
    public void setDate(String date) {
        show(dateLbl, date);
    }

    /** A chevron at the right end, for rows that open a screen. */
    public void setArrow(boolean arrow) {
        show(arrowLbl, arrow ? "\ue5cc" : "");
    }

    private static void show(TextLayout label, String text) {
        // Display NONE removes the label from the layout, so an empty line takes no height.
        label.setDisplay(text == null || text.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        label.setText2(text);
        label.dirty();
    }
}
