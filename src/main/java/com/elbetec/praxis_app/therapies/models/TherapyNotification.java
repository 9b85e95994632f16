package com.elbetec.praxis_app.therapies.models;

import java.util.Date;

/** A notification of a therapy: when to take what amount. */
public class TherapyNotification {
    public String id;
    public String amount;
    /**
     * Parsed in UTC from the backend's time, and shown as dd.MM.yyyy HH:mm in the lists.
     */
    public Date date;
}
