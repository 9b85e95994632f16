/*
 * Wraps each Patient in a PatientListinfo whose checked flag the PatientCell draws. reload
 * rebuilds all items and checks the one matching selected_patient. selectPatientById and
 * uncheckAll change the flags of the items already loaded.
 */
package com.elbetec.praxis_app.core.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.cell.PatientCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's patients as rows (PatientCell), each checked or not.
 */
public class PatientsAdapter extends ListAdapter {

    public static class PatientListinfo extends ListInfo {
        public final Patient patient;
        public boolean checked;

        public PatientListinfo(Patient patient) {
            this.patient = patient;
            type = "patient";
        }

        @Override
        public View createView(ViewGroup parent) {
            return new PatientCell(parent.getContext());
        }

        @Override
        public void setupView(View v, ViewGroup parent, BaseAdapter adapter) {
            ((PatientCell) v).setPatient(patient, checked);
        }
    }

    /** The patient whose row is checked. */
    public Patient selected_patient;

    public void reload(List<Patient> patients) {
        List<ListInfo> items = new ArrayList<>();
        for (Patient patient : patients) {
            PatientListinfo info = new PatientListinfo(patient);
            // Matching by ID rather than by object keeps the check when a fresh list holds new
            // objects for the same patient.
            info.checked = selected_patient != null && patient.ID.equals(selected_patient.ID);
            items.add(info);
        }
        setItems(items);
        notifyDataSetChanged();
    }

    /** Checks the row of the patient with that id, once the patients are loaded. */
    public void selectPatientById(String id) {
        for (int i = 0; i < getCount(); i++) {
            PatientListinfo info = (PatientListinfo) getListItem(i);
            // Every row is set, so an earlier check is cleared. With no match all rows end
            // unchecked and selected_patient stays as it was; with two rows of the same id, the
            // later one becomes selected_patient.
            info.checked = info.patient.ID.equals(id);
            if (info.checked) {
                selected_patient = info.patient;
            }
        }
    }

    public void uncheckAll() {
        // selected_patient is left as it is, so a later reload checks that patient again.
        for (int i = 0; i < getCount(); i++) {
            ((PatientListinfo) getListItem(i)).checked = false;
        }
    }
}
