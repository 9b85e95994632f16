package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.NewsCell;

import java.util.Date;

/** A news item of the home page; uid 0 (no stored item) is the entry of the news archive. */
public class ListInfoNews extends ListInfo {

    public Date date;
    public String title = "";
    public long uid;
    public String image;

    public ListInfoNews() {
        type = "news";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new NewsCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
        // A reused view may be a cell of another kind. Only a NewsCell is filled from this item;
        // any other view is left as it is.
        if (view instanceof NewsCell) {
            ((NewsCell) view).setNews(this);
        }
    }
}
