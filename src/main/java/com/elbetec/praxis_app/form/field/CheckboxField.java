package com.elbetec.praxis_app.form.field;

/**
 * A yes/no choice shown by a CheckboxControl; its value is "true" or "false".
 */
public class CheckboxField extends Field {

    public CheckboxField(String name, boolean checked) {
        // Stored as the string "true" or "false", since every field value is a string.
        super(name, String.valueOf(checked));
    }
}
