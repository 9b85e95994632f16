/*
 * Describes a non-clickable header row with a title, an optional subtitle and a centering flag,
 * rendered by a HeaderCell.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.HeaderCell;

public class HeaderListinfo extends ListInfo {

    public String subtitle;
    public Boolean centered = false;

    public HeaderListinfo() {
        super();
        isLongClickable = false;
        isClickable = false;
    }

    /**
     * Setters return this so calls can be chained after construction.
     */
    public HeaderListinfo setCentered() {
        return setCentered(true);
    }


    public HeaderListinfo setCentered(Boolean b) {
        this.centered = b;
        return this;
    }

    /**
     * Only this constructor sets type to header; the no-arg one keeps the inherited item type,
     * which decides the adapter's view-type grouping.
     */
    public HeaderListinfo(String name, String subtitle) {
        this();
        this.name = name;
        this.subtitle = subtitle;
        this.type = "header";
    }

    @Override
    public View createView(ViewGroup root) {
        return new HeaderCell(root.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof HeaderCell) {
            HeaderCell el = ((HeaderCell) view);
            el.alignCenter(centered);
            el.setTexts(name, subtitle);
        }
    }
}
