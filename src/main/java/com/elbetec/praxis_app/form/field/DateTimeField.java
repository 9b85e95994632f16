package com.elbetec.praxis_app.form.field;

/**
 * A date with a time; value holds the first part and value1 the second.
 */
public class DateTimeField extends Field {

    public String value1;

    public DateTimeField(String name, String value) {
        super(name, value);
    }
}
