/*
 * Keeps one patient's data as the backend's strings. The birthday and the due date are
 * "dd.MM.yyyy" text, turned into Date objects through DateHelper in the device's default time
 * zone. createRemotely builds a request of "kid[...]" fields from these values and sends it as a
 * POST on an IO thread. On a successful result it tells the rest of the app through the
 * AppMessageService.
 */
package com.elbetec.praxis_app.account.model;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import network.RequestHeaders;

/** A person the account cares for: a kid, or the account holder as default patient. */
public class Patient {
    /**
     * Text fields start as "" rather than null. getFullName, the isEmpty check on dueDate and the
     * request fields rely on that.
     */
    public String ID = "";
    public String firstName = "";
    public String lastName = "";
    public String birthDay = "";
    public String gender = "";
    public String relationship = "";
    public String insuranceId = "";
    public String insuranceNumber = "";
    public String dueDate = "";
    public String properties;
    public boolean hasOtv;
    public boolean verified;
    public List<ContractStatement> contracts = new ArrayList<>();

    public String getFullName() {
        // Trimming drops the joining space when a part is empty: firstName "Anna" and lastName ""
        // give "Anna", not "Anna ".
        return (firstName + " " + lastName).trim();
    }

    /** The birthday ("dd.MM.yyyy"), or null. */
    public Date getBirthdayAsDate() {
        return DateHelper.parse(birthDay, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
    }

    public void setBirthDayAsDate(Date date) {
        // A null date clears the field to "". The format matches the one the getters parse, so a
        // date set here reads back as the same day.
        birthDay = date == null ? "" : DateHelper.format(date, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
    }

    /** The due date ("dd.MM.yyyy"), or null. */
    public Date getDueDateAsDate() {
        return DateHelper.parse(dueDate, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
    }

    /**
     * Adds this patient to the account on the backend (the same fields as
     * AccountSource.updatePatient sends); a success posts "patient_created".
     */
    public Observable<ActionContext> createRemotely() {
        RequestHeaders headers = new RequestHeaders()
            .addHeader("kid[first_name]", firstName)
            .addHeader("kid[last_name]", lastName)
            .addHeader("kid[birthday]", birthDay)
            .addHeader("kid[sex]", gender)
            .addHeader("kid[patient_relation]", relationship);
        // Insurance fields are sent only when the "requiresInsurance" text is "true"; otherwise
        // the request carries no insurance fields at all.
        if (Strings.get("requiresInsurance").equals("true")) {
            headers.addHeader("kid[insurance_id]", insuranceId).addHeader("kid[insurance_number]", insuranceNumber);
        }
        // An unset due date is left out instead of being sent empty.
        if (!dueDate.isEmpty()) {
            headers.addHeader("kid[due_date]", dueDate);
        }
        return ServiceLocator.getInstance().get(NetworkingService.class)
            .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/kids", "new_access_token", new ActionContext("create_patient").put("request", headers))
            .subscribeOn(Schedulers.io())
            .doOnNext(result -> {
                // Only a SUCCESS result posts the message; other statuses and errors pass on to
                // the subscriber unchanged.
                if (result.status == ActionContext.ResultStatus.SUCCESS) {
                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("patient_created").type("patient"));
                }
            });
    }
}
