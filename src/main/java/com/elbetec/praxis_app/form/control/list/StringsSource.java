/*
 * Supplies a fixed list of entries, returning the same list object it was given.
 */
package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;

/** A fixed list of entries. */
public class StringsSource extends ListSource {
    private final ArrayList<String> strings;

    public StringsSource(ArrayList<String> strings) {
        this.strings = strings;
    }

    @Override
    public ArrayList<String> getData() {
        return strings;
    }
}
