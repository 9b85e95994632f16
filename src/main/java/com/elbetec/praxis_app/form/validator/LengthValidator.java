package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/** Fails with "too_short" or "too_long" when the value has fewer than min or more than max characters. */
public class LengthValidator implements Validator {
    private final int min, max;

    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(Field field, Form form) {
        int length = field.value == null ? 0 : field.value.length();
        // Both bounds are inclusive, and null counts as length 0. Example: min 2, max 5 passes
        // "ab" and "abcde", but fails "a" and "abcdef".
        return length < min ? "too_short" : length > max ? "too_long" : null;
    }
}
