package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/** Fails with "is_empty" for a missing or blank value. */
public class NotemptyValidator implements Validator {
    @Override
    public String validate(Field field, Form form) {
        // A value of only spaces counts as empty; the stored value itself is not trimmed.
        return field.value == null || field.value.trim().isEmpty() ? "is_empty" : null;
    }
}
