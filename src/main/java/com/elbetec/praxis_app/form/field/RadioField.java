package com.elbetec.praxis_app.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice of one of the source values. With useValues each value is shown by its translation,
 * looked up with translateFormat ("#1#" stands for the value).
 */
public class RadioField extends Field {

    public List<String> source = new ArrayList<>();
    public boolean useValues;
    /**
     * Example: with the format "status_#1#", the value "open" is looked up as "status_open". The
     * default looks up the value itself.
     */
    public String translateFormat = "#1#";

    public RadioField(String name, String value) {
        super(name, value);
    }

    public RadioField(String name, String value, boolean useValues) {
        super(name, value);
        this.useValues = useValues;
    }

    public RadioField addSource(List<String> values) {
        // Appends to the list. Calling it twice adds both lists, duplicates included.
        source.addAll(values);
        return this;
    }

    public RadioField setUseValues(boolean useValues) {
        this.useValues = useValues;
        return this;
    }
}
