package com.elbetec.praxis_app.account.model;

/** One line of the opening hours: the day (or label) and its times. */
public class DoctorSchedule {
    /**
     * Both start null; nothing here parses day or text.
     */
    public String day;
    public String text;
}
