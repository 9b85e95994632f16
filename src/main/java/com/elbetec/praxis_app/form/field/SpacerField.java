package com.elbetec.praxis_app.form.field;

/**
 * Empty room of the given height (in dp) between fields. It carries no value.
 */
public class SpacerField extends Field {

    public final int height;

    public SpacerField(String name, int height) {
        // The value is empty; only the height matters for the display.
        super(name, "");
        this.height = height;
        noValue = true;
    }
}
