package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.elbetec.praxis_app.services.ItemCell;

/** A therapy's row: its icon, its name and the patient's, and an arrow when it opens more. */
public class TherapyHeaderCell extends ItemCell {
    private static final String ICON = "\ue3f3";

    public TherapyHeaderCell(Context context) {
        super(context);
        setIcon(ICON);
        setArrow(true);
    }

    /** A null patient name is not shown. */
    public void setTexts(String name, String patientName) {
        setText(name);
        setPatientName(patientName);
    }

    public void setIconsState(boolean hasIcon, boolean hasArrow) {
        // An empty icon hides it. The constructor starts with both the icon and the arrow on.
        setIcon(hasIcon ? ICON : "");
        setArrow(hasArrow);
    }
}
