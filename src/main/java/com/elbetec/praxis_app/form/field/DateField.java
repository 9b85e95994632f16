package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date; value holds it as "dd.MM.yyyy".
 */
public class DateField extends Field {

    public DateField(String name, String value) {
        super(name, value);
    }

    /** The date of the value; today while the value is empty or not a date. */
    public Date getDate() {
        // Parsed in the device's time zone, the same one setDate formats with, so a date that is
        // written and read back keeps its day.
        Date date = value == null ? null : DateHelper.parse(value, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
        return date == null ? new Date() : date;
    }

    public void setDate(Date date) {
        value = DateHelper.format(date, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
    }
}
