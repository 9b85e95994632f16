/*
 * Builds a screen from a header label and a web view below it, laid out with Yoga through the root
 * layout of ToolbarActivity. The label names the patient picked by id and falls back to the
 * account holder; the web view loads the doctor's URL when one is set. The layout is computed on
 * the first pass and again on each size change.
 */
package com.elbetec.praxis_app.home.fragments;

import common.ServiceLocator;
import common.Strings;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * Online appointment booking for the patient of the extra patient_id (empty: the account holder):
 * the patient's name, and the practice's website, where the appointment is booked.
 */
public class OTVActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("activity_otv_label"));

        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        // String.valueOf turns a missing extra into the text "null", so the lookup always gets a
        // string; when no patient matches, patient stays null and the account's own name is shown.
        Patient patient = account.getPatientById(String.valueOf(getIntent().getStringExtra("patient_id")));
        TextLayout patientLbl = new TextLayout(this);
        patientLbl.applyStyles("label.header2.black");
        patientLbl.setText2(patient != null ? patient.getFullName() : account.getFullName());
        patientLbl.setMargin(YogaEdge.ALL, LayoutDimens.dp(16));
        root.appendChild(patientLbl);

        WebView web = new WebView(this);
        YLayout webLo = new YLayout(web);
        // Flex 1 lets the web view take all the height left under the label.
        webLo.setFlex(1);
        root.appendChild(webLo);
        // Without a doctor or with an empty URL the view is added but stays blank.
        if (account.doctor != null && !account.doctor.url.isEmpty()) {
            web.loadUrl(account.doctor.url);
        }

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Lays the tree out for the given size, then applies the result to the views;
        // onLayoutChange repeats the same two steps on each resize.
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
