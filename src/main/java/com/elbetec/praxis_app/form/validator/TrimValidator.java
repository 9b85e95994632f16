package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/** Never fails: it strips leading and trailing white space from the value for the checks after it. */
public class TrimValidator implements Validator {
    @Override
    public String validate(Field field, Form form) {
        if (field.value != null) {
            // Changes the stored value, so it must come before the checks that are meant to see
            // the trimmed text.
            field.value = field.value.trim();
        }
        return null;
    }
}
