/*
 * Holds the practice card's open state and the links back to its fragment and adapter; PraxisCell
 * reads these when bound and flips isOpen when toggled.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.home.views.PraxisCell;

import java.lang.ref.WeakReference;

/** The practice card at the top of the home page, shown open (with hours and links) or closed. */
public class ListInfoPraxis extends ListInfo {

    /**
     * Weak, so the list item does not keep a destroyed fragment alive; PraxisCell checks get() for
     * null before each use.
     */
    public WeakReference<PraxisFragment> wFragment;
    public Boolean isOpen = false;
    public BaseAdapter adapter;

    public ListInfoPraxis() {
        type = "praxis";
        // The row as a whole takes no list click; the card's own buttons handle taps.
        isClickable = false;
    }

    public void setOpen(Boolean open) {
        isOpen = open;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new PraxisCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
        // Kept so that PraxisCell.toggle can call notifyDataSetChanged after the card's height
        // changes.
        this.adapter = adapter;
        if (view instanceof PraxisCell) {
            ((PraxisCell) view).setPraxis(this);
        }
    }
}
