/*
 * Gives the home list an OTVCell for its "otv" row; the row carries no data of its own.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.OTVCell;

/** The home page's row of the online appointment booking (OTV). */
public class ListInfoOTV extends ListInfo {

    public ListInfoOTV() {
        type = "otv";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new OTVCell(parent.getContext());
    }

    /**
     * Nothing to bind: the cell shows the same content for every item.
     */
    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
    }
}
