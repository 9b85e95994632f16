package com.elbetec.praxis_app.form.field;

/**
 * A text shown between fields (its value). It carries no value of the form.
 */
public class InfoField extends Field {

    public InfoField(String name, String text) {
        // The text is kept as the value, although noValue leaves it out of the form's values.
        super(name, text);
        noValue = true;
    }
}
