package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * A check of one field: returns an error key (looked up as a translation by
 * Form.getFirstErrorString) or null when the value passes.
 */
public interface Validator {
    /**
     * Null means success. Any non-null string stops the field's remaining checks in Field.isValid.
     */
    String validate(Field field, Form form);
}
