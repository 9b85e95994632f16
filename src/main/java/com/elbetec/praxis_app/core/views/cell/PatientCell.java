/*
 * Builds a list row: a flexible text column with the name above the birthday, and a check label at
 * the end of the row. setPatient fills all three labels on every call, so one cell can be bound to
 * another patient again.
 */
package com.elbetec.praxis_app.core.views.cell;

import android.content.Context;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * A row of one patient: the name, the birthday below it, and a tick when the row is checked.
 */
public class PatientCell extends CellWithMargin {

    private final TextLayout nameLbl, birthdayLbl, checkLbl;

    public PatientCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // setFlex(1) gives the text column all the width the check label leaves, which pushes that
        // label to the row's end.
        YLayout texts = new YLayout(context);
        texts.setFlex(1);
        contLo.appendChild(texts);
        nameLbl = new TextLayout(context);
        nameLbl.applyStyles("label.black");
        texts.appendChild(nameLbl);
        birthdayLbl = new TextLayout(context);
        birthdayLbl.applyStyles("label.gray");
        texts.appendChild(birthdayLbl);

        checkLbl = new TextLayout(context);
        checkLbl.applyStyles("label.icon.colored");
        contLo.appendChild(checkLbl);
    }

    public void setPatient(Patient patient, boolean checked) {
        nameLbl.setText2(patient.getFullName());
        birthdayLbl.setText2(patient.birthDay);
        // An unchecked row gets the empty string instead of keeping the previous glyph, so a cell
        // bound again never shows a stale check.
        checkLbl.setText2(checked ? "\ue5ca" : "");
        nameLbl.dirty();
        birthdayLbl.dirty();
        checkLbl.dirty();
    }
}
