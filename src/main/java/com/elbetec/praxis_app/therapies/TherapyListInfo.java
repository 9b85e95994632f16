/*
 * A list row for a therapy, or the "no therapies" row when it is built with null.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ui.HeaderCell;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyHeaderCell;

import common.Strings;

/** A therapy of the list (a long tap deletes it); without one, the row saying there are none. */
public class TherapyListInfo extends ListInfo {
    public final Therapy therapy;

    public TherapyListInfo(Therapy therapy) {
        this.therapy = therapy;
        // The type decides the view: null gets a plain HeaderCell, a therapy gets a
        // TherapyHeaderCell and shares TherapyHeaderListInfo's type name.
        type = therapy == null ? "header" : TherapyHeaderListInfo.class.getName();
        // Only real therapies answer a long tap; the empty row does not.
        isLongClickable = therapy != null;
    }

    @Override
    public View createView(ViewGroup parent) {
        return therapy == null ? new HeaderCell(parent.getContext()) : new TherapyHeaderCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (therapy == null) {
            ((HeaderCell) view).setTexts(null, Strings.get("no_therapies"));
        } else {
            // Filling is left to a TherapyHeaderListInfo for the same therapy, so both kinds of
            // row show a therapy alike.
            new TherapyHeaderListInfo(therapy).setupView(view);
        }
    }
}
