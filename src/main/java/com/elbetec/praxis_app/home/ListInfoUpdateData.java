package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.DataUpdateCell;

/**
 * A "to do" callout of the home page. Its type is the kind of data to confirm or check
 * ("data_update", "insurance_data_update", "android_update").
 */
public class ListInfoUpdateData extends ListInfo {

    @Override
    public View createView(ViewGroup parent) {
        return new DataUpdateCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
        // Only a DataUpdateCell is filled. The item's type picks what the callout asks for.
        if (view instanceof DataUpdateCell) {
            ((DataUpdateCell) view).setViews(this);
        }
    }
}
