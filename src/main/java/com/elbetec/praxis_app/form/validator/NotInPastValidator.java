package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Fails with "in_past" for a date ("dd.MM.yyyy") before today; today and an empty value pass. */
public class NotInPastValidator implements Validator {
    @Override
    public String validate(Field field, Form form) {
        Date date = field.value == null || field.value.isEmpty() ? null : DateHelper.parse(field.value, "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
        // One day is added because the value starts at midnight. Today plus a day still lies ahead
        // and passes; yesterday plus a day is already past and fails.
        return date != null && DateHelper.addDays(date, 1).before(new Date()) ? "in_past" : null;
    }
}
