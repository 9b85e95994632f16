package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;

/**
 * A date with a time, held in value as dd.MM.yyyy HH:mm (value1 is a second part that Form.setValue
 * can give).
 */
public class DateTimeField extends Field {

    private static final String FORMAT = "dd.MM.yyyy HH:mm";

    public String value1;

    public DateTimeField(String name, String value) {
        super(name, value);
    }

    /** The date and time, or null when the value holds none. */
    public Date getDate() {
        return value == null ? null : DateHelper.parse(value, FORMAT);
    }

    /** Sets the date and time; with show, the control shows it. */
    public void setDate(Date date, boolean show) {
        value = DateHelper.format(date, FORMAT);
        // Without show, or before the control is built, only the value changes. With both,
        // control.setField redraws the control from this field.
        if (show && control != null) {
            control.setField(this);
        }
    }
}
