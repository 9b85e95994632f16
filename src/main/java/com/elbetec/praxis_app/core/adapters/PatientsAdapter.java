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

    public void reload(List<Patient> patients) {
        List<ListInfo> items = new ArrayList<>();
        for (Patient patient : patients) {
            items.add(new PatientListinfo(patient));
        }
        setItems(items);
        notifyDataSetChanged();
    }
}
