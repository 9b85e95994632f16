/*
 * Lists the account's patients and opens PatientDataInputActivity to add or edit one. The adapter
 * is filled from AccountSource's subject, so each emitted account replaces the rows. The add
 * button passes the account's role, and a row tap passes that patient's ID. The layout callbacks
 * recompute the Yoga tree for each new size.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * The account's patients: a tap edits one in PatientDataInputActivity, the toolbar button adds
 * one there. The list follows the account as it reloads.
 */
public class SettingsPatientsActivity extends ToolbarActivity {

    private final PatientsAdapter adapter = new PatientsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("patients"));
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        YToolbarTextButton addBtn = new YToolbarTextButton(this);
        addBtn.setCaption(Strings.get("add_patient"));
        toolbar.addRightButton(addBtn);
        // The role is read from lastKnownAccount when the button is tapped, not when the screen is
        // built.
        addBtn.setOnClickListener(v -> startActivity(new Intent(this, PatientDataInputActivity.class)
                .putExtra(PatientDataInputActivity.EXTRA_ROLE, accountSource.lastKnownAccount.role)));

        ListView list = new ListView(this);
        // The divider and its height are both cleared, so the rows sit flush.
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, PatientDataInputActivity.class)
                .putExtra(PatientDataInputActivity.EXTRA_CHILD_DATA, ((PatientsAdapter.PatientListinfo) adapter.getListItem(position)).patient.ID)));
        YLayout listLo = new YLayout(list);
        listLo.setFlex(1);
        root.appendChild(listLo);

        // Account emissions are moved to the main thread before the adapter reloads, because the
        // reload changes what the ListView shows; the subscription is kept in disposables.
        disposables.add(accountSource.getSubject().observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> adapter.reload(account.patients)));

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga tree for the new size and applies it to the views.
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
