/*
 * A header row for a therapy phase: the phase name over its date range.
 */
package com.elbetec.praxis_app.therapies;

import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;
import com.elbetec.praxis_app.utils.DateHelper;

/** A phase of a therapy with its dates. */
public class TherapyPhaseListInfo extends HeaderListinfo {

    public TherapyPhaseListInfo(TherapyPhase phase) {
        // Both dates are formatted without time and joined by an en dash, start first.
        super(phase.name, DateHelper.format(phase.start, "dd.MM.yyyy") + " – " + DateHelper.format(phase.end, "dd.MM.yyyy"));
    }
}
