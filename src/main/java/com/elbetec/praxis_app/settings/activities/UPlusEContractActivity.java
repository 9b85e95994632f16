package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

/**
 * The UPlusE consent: the contract statement of the patient, that is the account's patient with
 * relationship "upluse_patient", or else its default patient. Signed from a study form
 * (ue_origin_trigger_extra "MainFormActivity"), it posts "set_form_as_sent" with the form's id
 * (ue_formular_id), which sends the waiting form.
 */
public class UPlusEContractActivity extends NewContractActivity {

    /** Whether the patient's consent is signed; null when there is no ready account or no consent. */
    public static Boolean isPatientContractSigned() {
        // Read from the last known account at each call, so the answer follows the latest account
        // without being kept here.
        ContractStatement statement = findPatientContract(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount);
        return statement == null ? null : statement.signed;
    }

    private static ContractStatement findPatientContract(Account account) {
        if (account == null || !account.isReady) {
            return null;
        }
        Patient patient = account.getDefaultPatient();
        // The last patient with relationship "upluse_patient" wins; when none has it, the default
        // patient stays.
        for (Patient p : account.patients) {
            if (p.relationship.equals("upluse_patient")) {
                patient = p;
            }
        }
        // Only the first contract statement counts; a patient without any gives null, the same as
        // no ready account.
        return patient.contracts.isEmpty() ? null : patient.contracts.get(0);
    }

    @Override
    protected ContractStatement findStatement() {
        return findPatientContract(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount);
    }

    @Override
    protected void onSigned() {
        // Only a signing started from the study form posts the message, and it does so before the
        // base handling runs. A missing form id is posted as "0".
        if ("MainFormActivity".equals(getIntent().getStringExtra("ue_origin_trigger_extra"))) {
            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("set_form_as_sent")
                    .type("study").code(String.valueOf(getIntent().getLongExtra("ue_formular_id", 0))));
        }
        super.onSigned();
    }
}
