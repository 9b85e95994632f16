package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.OVSCell;

/** The home page's row of the video consultation; isExternal when the doctor has the new video service. */
public class ListInfoOVS extends ListInfo {

    public boolean isExternal;

    public ListInfoOVS() {
        type = "ovs";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new OVSCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
    }
}
