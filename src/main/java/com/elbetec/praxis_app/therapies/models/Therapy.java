/*
 * A therapy parsed from the backend's XML, with its phases and notifications. TherapyFeed.stored
 * calls parse once for each stored therapy element. The patient is looked up by id in the last
 * known account when asked for, and notifications can be read only as a list or by id.
 */
package com.elbetec.praxis_app.therapies.models;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import common.ServiceLocator;
import xml.XmlResponse;

/** A therapy that the practice set for one of the account's patients, with its phases and notifications. */
public class Therapy {
    public String id;
    public String name;
    public String note;
    public String patientId;
    /**
     * Filled in parse in the order of the phase elements.
     */
    public List<TherapyPhase> phases = new ArrayList<>();
    /**
     * Kept private; read only through getNotifications, which throws when it is empty, and
     * getNotification.
     */
    private final List<TherapyNotification> notifications = new ArrayList<>();

    /** From a therapy element of GET patient_api/v1/therapies. */
    static Therapy parse(XmlResponse xml) {
        Therapy therapy = new Therapy();
        therapy.id = xml.getText("id");
        therapy.name = xml.getText("name");
        therapy.note = xml.getText("note");
        // Without a kid element the patient id is the empty string.
        therapy.patientId = xml.getChild("kid") == null ? "" : xml.getChild("kid").getText("kid_id");
        XmlResponse phases = xml.getChild("phases");
        // A missing phases or notifications element gives an empty list instead of an error.
        for (XmlResponse item : phases == null ? new ArrayList<XmlResponse>() : phases.getChildren("phase")) {
            TherapyPhase phase = new TherapyPhase();
            phase.name = item.getText("name");
            phase.start = date(item.getText("start"));
            phase.end = date(item.getText("end"));
            therapy.phases.add(phase);
        }
        XmlResponse notifications = xml.getChild("notifications");
        for (XmlResponse item : notifications == null ? new ArrayList<XmlResponse>() : notifications.getChildren("notification")) {
            TherapyNotification notification = new TherapyNotification();
            notification.id = item.getText("id");
            notification.amount = item.getText("amount");
            notification.date = date(item.getText("date"));
            therapy.notifications.add(notification);
        }
        return therapy;
    }

    private static Date date(String text) {
        // Backend timestamps carry a zone offset and are read with the US POSIX locale and UTC, so
        // the phone's locale cannot change the parsing.
        return DateHelper.parse(text, "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The account's patient whom the therapy is for, or null. */
    public Patient getPatient() {
        // The lookup happens on each call against AccountSource's lastKnownAccount, so it follows
        // the account as last loaded.
        return ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.getPatientById(patientId);
    }

    /** The notifications; a therapy without any throws NoSuchElementException. */
    public List<TherapyNotification> getNotifications() {
        // Callers must handle the exception when a therapy has no notifications.
        if (notifications.isEmpty()) {
            throw new NoSuchElementException("no notifications of therapy " + id);
        }
        return notifications;
    }

    /** The notification with the id, or null. */
    public TherapyNotification getNotification(String notificationId) {
        for (TherapyNotification notification : notifications) {
            // The first notification whose id matches is returned.
            if (notification.id.equals(notificationId)) {
                return notification;
            }
        }
        return null;
    }
}
