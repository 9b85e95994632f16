package com.elbetec.praxis_app.form.field;

import android.text.InputType;

/**
 * A masked text input (shown by PasswordControl).
 */
public class PasswordField extends StringField {

    public PasswordField(String name, String value) {
        super(name, value);
        // Both flags are needed: the password variation applies only within the text class.
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }
}
