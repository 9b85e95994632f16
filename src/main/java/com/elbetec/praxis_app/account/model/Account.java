package com.elbetec.praxis_app.account.model;

import android.util.Pair;

import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.ActionContext;
import common.ServiceLocator;
import io.reactivex.rxjava3.core.Observable;
import network.RequestHeaders;

/**
 * The patient account. A new Account is the empty placeholder (isReady false) used until a real
 * one is loaded.
 */
public class Account {
    /**
     * Strings start as "", so the placeholder can be read without null checks.
     */
    public String userId = "";
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String birthDay = "";
    public String phone = "";
    public String token = "";
    public String mobile_id = "";
    public String password = "";
    /**
     * Defaults to "myself", one of the registration role keys.
     */
    public String role = "myself";
    public String pendingEmail = "";
    public boolean isPasswordSet, isOVSAllowed, isChatAllowed, isOtvAllowed, isVerified, isConfirmed, isReady;
    /** null while the backend has not said */
    public Boolean praxisVerified;
    public List<Patient> patients = new ArrayList<>();
    public Doctor doctor;
    public Map<String, String> props = new HashMap<>();
    public String properties;

    public String getFullName() {
        // trim drops the space when a part is empty: "" and "Doe" give "Doe".
        return (firstName + " " + lastName).trim();
    }

    /** The first patient; an account without patients gets an empty one (ID "") for its own data. */
    public Patient getDefaultPatient() {
        // The created patient stays in the list, so later calls return the same object.
        if (patients.isEmpty()) {
            patients.add(new Patient());
        }
        return patients.get(0);
    }

    /** The patient with the id, or null. */
    public Patient getPatientById(String id) {
        for (Patient patient : patients) {
            if (patient.ID.equals(id)) {
                return patient;
            }
        }
        return null;
    }

    /** The contract statement with the id and the patient it belongs to, or null. */
    public Pair<Patient, ContractStatement> findPatientContractById(String statementId) {
        // If ids repeat, the first match in patient order wins.
        for (Patient patient : patients) {
            for (ContractStatement statement : patient.contracts) {
                // Statements without an id never match; statementId itself must not be null.
                if (statementId.equals(statement.id)) {
                    return new Pair<>(patient, statement);
                }
            }
        }
        return null;
    }

    /** The patient's statement of the contract with this contract id that needs a signature, or null. */
    public ContractStatement findSignableContractStatement(String patientId, String contractId) {
        Patient patient = getPatientById(patientId);
        if (patient != null) {
            for (ContractStatement statement : patient.contracts) {
                // Only statements still needing a signature count; the first one found is
                // returned.
                if (statement.needsSignature && contractId.equals(statement.contractId)) {
                    return statement;
                }
            }
        }
        return null;
    }

    /** Asks for the e-mail address to be changed; the backend keeps it pending until confirmed. */
    public Observable<ActionContext> changeEmail(String email, String currentPassword) {
        ActionContext context = new ActionContext("change_email").put("request", new RequestHeaders()
            .addHeader("patient[email]", email)
            .addHeader("patient[current_password]", currentPassword));
        return backend("POST", "patient_api/v1/patients/change_email", context);
    }

    /** Has the backend send the confirmation instructions to the address again. */
    public Observable<ActionContext> sendInstructionTo(String email) {
        ActionContext context = new ActionContext("send_confirmation_instructions")
            .put("request", new RequestHeaders().addHeader("patient[email]", email));
        return backend("POST", "patient_api/v1/patients/confirmation", context);
    }

    /** Drops a pending e-mail change; the confirmed address stays. */
    public static Observable<ActionContext> discardPendingEmailChange() {
        // Static, because it needs no fields of an Account.
        return backend("DELETE", "patient_api/v1/patients/pending_email", new ActionContext("discard_pending_email"));
    }

    private static Observable<ActionContext> backend(String method, String path, ActionContext context) {
        // All three account calls use the 401-handling request variant, under the key
        // "new_access_token".
        return ServiceLocator.getInstance().get(NetworkingService.class)
            .performBackendRequestWith401ErrorHandling(method, path, "new_access_token", context);
    }
}
