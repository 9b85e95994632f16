package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;

import io.reactivex.rxjava3.core.Observable;

/**
 * The entries of a ListField's picker. An entry is its value, or its value, splitSeparator and
 * the text shown for it; with a prefix, an entry without a text shows the translation of prefix
 * and value. A serializable source travels to the picker as its data, another one by its class
 * name, and the picker loads it.
 */
public abstract class ListSource {
    /**
     * True means getData() is sent to the picker as JSON.
     */
    public boolean serializable = true;
    /**
     * An empty separator means no split: the entry is both value and text.
     */
    public String splitSeparator = "";
    /**
     * An empty prefix shows the entry itself.
     */
    public String prefix = "";

    public abstract ArrayList<String> getData();

    /** The entries, once they are there. */
    public Observable<ArrayList<String>> load() {
        // By default this emits getData() at once; sources that fetch override it.
        return Observable.just(getData());
    }
}
