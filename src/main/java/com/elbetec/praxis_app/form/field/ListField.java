package com.elbetec.praxis_app.form.field;

import java.util.HashSet;
import java.util.Set;

/**
 * A choice from a list; with isMultiple the chosen entries are kept in values.
 */
public class ListField extends Field {

    public boolean isMultiple;
    public Set<String> values = new HashSet<>();

    public ListField(String name, String value, boolean isMultiple) {
        super(name, value);
        this.isMultiple = isMultiple;
    }

    public void setValues(HashSet<String> values) {
        this.values = values;
        if (control != null) {
            control.setField(this);
        }
    }
}
