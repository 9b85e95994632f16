package com.elbetec.praxis_app.form.validator;

import android.util.Patterns;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/** Fails with "invalid_format" unless the trimmed value is an e-mail address; an empty value passes. */
public class EmailValidator implements Validator {
    @Override
    public String validate(Field field, Form form) {
        String v = field.value == null ? "" : field.value.trim();
        // An empty value passes, so an optional address may stay blank; NotemptyValidator is what
        // requires one. Only the tested copy is trimmed, not the stored value.
        return v.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(v).matches() ? null : "invalid_format";
    }
}
