package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/** A check given as a function of the field and its form, answering an error key or null. */
public class CustomValidator implements Validator {
    private final Validator check;

    /**
     * The check is itself a Validator, so a lambda of field and form can be passed.
     */
    public CustomValidator(Validator check) {
        this.check = check;
    }

    @Override
    public String validate(Field field, Form form) {
        return check.validate(field, form);
    }
}
