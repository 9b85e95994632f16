package com.elbetec.praxis_app.form.field;

/**
 * A heading between fields; its control shows the translation of its name. It carries no value.
 */
public class CaptionField extends Field {

    /**
     * The value is empty; only the name matters, as it picks the translated heading.
     */
    public CaptionField(String name) {
        super(name, "");
        noValue = true;
    }
}
