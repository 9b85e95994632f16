/*
 * Lists the account's patients who may book online and opens OTVActivity for the one tapped,
 * passing its ID as the patient_id extra. The list fills the space below the toolbar as a flex
 * child of root. The adapter is filled once in onCreate from the last known account. The layout
 * runs on the first pass and on every size change.
 */
package com.elbetec.praxis_app.home.fragments;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;

import de.elbetec.libs.layout.YLayout;

import java.util.stream.Collectors;

/**
 * For whom the appointment is booked online, when the account has several patients: the patients
 * that may book (has-otv) are listed, and the chosen one's booking opens (OTVActivity).
 */
public class OTV_SelectPatientActivity extends ToolbarActivity {

    /**
     * One adapter is shared by onCreate, which fills it, and the click listener, whose positions
     * index its rows.
     */
    private final PatientsAdapter adapter = new PatientsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("activity_otv_label"));

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The cast expects every row to be a PatientListinfo wrapping one patient.
            Patient patient = ((PatientsAdapter.PatientListinfo) adapter.getListItem(position)).patient;
            startActivity(new Intent(this, OTVActivity.class).putExtra("patient_id", patient.ID));
        });
        YLayout listLo = new YLayout(list);
        listLo.setFlex(1);
        root.appendChild(listLo);
        // Only patients with hasOtv are offered; an account with none gives an empty list.
        adapter.reload(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.patients.stream()
                .filter(patient -> patient.hasOtv).collect(Collectors.toList()));

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
