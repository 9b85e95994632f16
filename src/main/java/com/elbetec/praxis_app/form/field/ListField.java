package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.form.control.list.ListSource;

import java.util.HashSet;
import java.util.Set;

/**
 * A choice from a list; with isMultiple the chosen entries are kept in values.
 */
public class ListField extends Field {

    public boolean isMultiple;
    /**
     * Starts empty, not null, so a multiple choice can be read before anything is chosen.
     */
    public Set<String> values = new HashSet<>();
    /** The text shown for the value, e.g. an insurance's name for its id. */
    public String valueCaption;
    /** The picker lets the user add entries to the list. */
    public boolean canAdd;
    public String pickerTitle, filterTitle, listCaption, listSubcaption, addItemPlaceholder;
    public ListSource listSource;

    public ListField(String name, String value, boolean isMultiple) {
        super(name, value);
        this.isMultiple = isMultiple;
    }

    public ListField addListSource(ListSource listSource) {
        this.listSource = listSource;
        return this;
    }

    public ListField setPickerTitle(String pickerTitle) {
        this.pickerTitle = pickerTitle;
        return this;
    }

    public ListField setFilterTitle(String filterTitle) {
        this.filterTitle = filterTitle;
        return this;
    }

    /**
     * Keeps the given set itself. When the control is already built, it is redrawn from this field
     * at once; otherwise the set shows once the control is built.
     */
    public void setValues(HashSet<String> values) {
        this.values = values;
        if (control != null) {
            control.setField(this);
        }
    }
}
