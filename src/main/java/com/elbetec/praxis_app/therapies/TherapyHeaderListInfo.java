/*
 * Describes one list row that shows a therapy header. createView builds a TherapyHeaderCell, and
 * setupView fills it with the therapy name, an optional patient name and the icon and arrow flags,
 * which callers may switch off before the row is bound.
 */
package com.elbetec.praxis_app.therapies;

import common.ServiceLocator;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyHeaderCell;

public class TherapyHeaderListInfo extends ListInfo {
    private Therapy therapy;
    public boolean hasIcon = true;
    public boolean hasArrow = true;

    public TherapyHeaderListInfo(Therapy therapy) {
        this.therapy = therapy;
        // type takes the runtime class name, so a subclass would report its own name rather than
        // this one.
        this.type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyHeaderCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other class are left untouched.
        if (view instanceof TherapyHeaderCell) {
            TherapyHeaderCell cell = (TherapyHeaderCell) view;

            String patientName = null;
            AccountSource accountManager = ServiceLocator.getInstance().get(AccountSource.class);
            final Account account = accountManager.lastKnownAccount;
            // The patient name is only shown for a ready account whose role is not "myself";
            // otherwise null is passed to the cell.
            if(account != null && account.isReady) {
                if(!account.role.equals("myself")) {
                    patientName = therapy.getPatient().getFullName();
                }
            }
            cell.setTexts(this.therapy.name, patientName);
            cell.setIconsState(hasIcon, hasArrow);
        }
    }
}
