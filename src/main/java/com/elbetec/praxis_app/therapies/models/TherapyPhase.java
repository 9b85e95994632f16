package com.elbetec.praxis_app.therapies.models;

import java.util.Date;

/** A phase of a therapy, from its start to its end. */
public class TherapyPhase {
    public String name;
    public Date start;
    /**
     * Both dates keep their time of day, though the lists show only the day.
     */
    public Date end;
}
