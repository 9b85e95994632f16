/*
 * Lists the account's patients and, on a tap, requests the consultation token in the background.
 * It then opens the browser with the token and the names and closes itself. A busy state blocks
 * further taps while a request runs, and the layout tree on root is recomputed on the first layout
 * pass and whenever onLayoutChange reports a size.
 */
package com.elbetec.praxis_app.videochat.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.videochat.ExternalOVS;

import de.elbetec.libs.layout.YLayout;

import java.net.URLEncoder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * For whom the video consultation is, when the account has several patients: the chosen patient
 * gets the TAN (ExternalOVS.getObservable) and the consultation opens in the browser, as
 * ExternalOVS opens it for a single patient.
 */
public class ExternalOVSSelectPatientActivity extends ToolbarActivity {

    /**
     * Holds the patient rows; it is filled once in onCreate from the last known account.
     */
    private final PatientsAdapter adapter = new PatientsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("ovs_select_patient"));

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        // The position is mapped back to the adapter's item, and its patient is the one the
        // consultation is for.
        list.setOnItemClickListener((parent, view, position, id) -> open(((PatientsAdapter.PatientListinfo) adapter.getListItem(position)).patient));
        YLayout listLo = new YLayout(list);
        listLo.setFlex(1);
        root.appendChild(listLo);
        // Uses the account already loaded in memory; nothing is fetched for this list.
        adapter.reload(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.patients);

        attachLayoutListeners();
        // The root view is added only after the listeners are attached, so its first layout pass
        // is seen.
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void open(Patient patient) {
        // Ignores taps while a token request is still running, so only one browser launch follows.
        if (isBusy()) return;
        showBusy(null, Strings.get("ovs_external_getting_token"));
        // The subscription is kept in disposables, and the result is handled on the main thread
        // because it touches views and starts an activity.
        disposables.add(ExternalOVS.getObservable(patient)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(context -> {
                    hideBusy();
                    // A non-success result shows its message and leaves the list open for another
                    // choice.
                    if (context.status != ActionContext.ResultStatus.SUCCESS) {
                        showAlert("error", context.message);
                        return;
                    }
                    Account account = context.get("acc");
                    // Both names are URL-encoded for the query, e.g. "A B, C D" becomes
                    // "A+B%2C+C+D".
                    String user = URLEncoder.encode(account.getFullName() + ", " + patient.getFullName(), "UTF-8");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://consult.example/videosprechstunde/patient/direct?userTAN="
                            + context.get("token") + "&name=" + user + "&agb=1")));
                    // Closing the list means Back from the browser does not return to it.
                    finish();
                }, error -> hideBusy()));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Computes the layout for the measured size and applies it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // The same computation is repeated for the new size, e.g. after rotation.
        root.calculateLayout(width, height);
        root.apply();
    }
}
