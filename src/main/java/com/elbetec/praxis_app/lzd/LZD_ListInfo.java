/*
 * Describes a long-clickable list entry for one logbook, drawn as an ItemCell. The caller fills
 * the public fields, and setupView copies them into the cell.
 */
package com.elbetec.praxis_app.lzd;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.services.ItemCell;

public class LZD_ListInfo extends ListInfo {

    private static String TAG = "";

    /**
     * While this stays null, setupView returns early and leaves the cell as it was created.
     */
    public Logbook logbook = null;
    public String last_Entry_text = "";
    public String[] last_date;
    public boolean encrypted = false;
    public boolean showPatientName = true;
    public boolean autoCreate = false;


    public LZD_ListInfo() {
        type = "lzd_logbook";
        isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ItemCell(parent.getContext());
    }

    // ListInfo
    @Override
    public void setupView(View uiView) {

        if(!(uiView instanceof ItemCell)){ return; }
        if(logbook == null){ return; }

        ItemCell cell = (ItemCell)uiView;
        // title := logbook name
        if(logbook.isPaedexpert()){
            cell.setText(logbook.name + " " + Strings.get("is_paedexpert_connected"));
        }
        else{
            cell.setText(logbook.name);
        }

        if(showPatientName){
            String pname = logbook.patientName;
            // A linked Patient's full name takes precedence over the name stored on the logbook.
            // With showPatientName false, the field is set to an empty string rather than left
            // unchanged.
            Patient p = logbook.getPatient();
            if(p != null){
                pname = p.getFullName();

            }
            cell.setPatientName(pname);
        }
        else{
            cell.setPatientName("");
        }

        cell.setIcon(this.icon);
        cell.setDate(this.last_Entry_text);
    }
}
