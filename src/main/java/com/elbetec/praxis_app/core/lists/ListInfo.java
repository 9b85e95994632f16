/*
 * Base description of one list row: display fields plus type and click flags, with the methods the
 * adapter calls to create and bind the row's view. Subclasses override createView and setupView
 * for their own cell classes.
 */
package com.elbetec.praxis_app.core.lists;

import common.Strings;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.HeaderCell;
import com.elbetec.praxis_app.services.ItemCell;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.Utils;

public class ListInfo {

    public String icon = "";
    public String name = "";
    public String group = "";
    public String classname = "";
    public String formTitle = "";
    public int formTemplateId = -1;
    public String kidId = "";
    public int studyId = -1;

    public String type = "item";
    public boolean isClickable = true;
    public boolean isLongClickable = false;
    public boolean isFormSent = false;

    /**
     * Rows keep the default 1 unless set otherwise; only the value 100500 makes the adapter cache
     * the row's view by position.
     */
    public int recyclableId = 1;

    public void setupView(View view) {

        if (view instanceof ItemCell) {
            ItemCell el = (ItemCell) view;
            el.setText(Strings.get(name));
            el.setIcon(icon);
        }else if (view instanceof HeaderCell) {
            HeaderCell el = (HeaderCell) view;
            el.setTexts(name);
            
        } else {
            // Views that are neither cell class are bound by id lookup; each child that is found
            // gets filled and missing ones are skipped.
            Log.w("ListInfo", "using deprecated stuff");
            TextView labelTextView = (TextView) view.findViewById(R.id.item_name);
            if (labelTextView != null) {
                labelTextView.setText(Strings.get(name));
            }
            ImageView iconImageView = (ImageView) view.findViewById(R.id.item_icon);
            if (iconImageView != null) {
                // icon tint is a color resource id
                Drawable icn = Icons.getIcon(icon, 128.0F, 2131100603);
                iconImageView.setImageDrawable(icn);
            }
        }
    }

    /**
     * Adapter entry point; the base version ignores the parent and adapter and binds as above.
     */
    public void setupView(View v, ViewGroup vg, BaseAdapter adapter) {
        setupView(v);
    }


    /**
     * Only the item and header types get a view here; any other type returns null, which makes the
     * adapter fall back to inflating a list_ layout.
     */
    public View createView(ViewGroup root) {
        View v = null;
        if (type.equals("item")) {
            v = new ItemCell(root.getContext());
            return v;
        }
        if (type.equals("header")) {
            v = new HeaderCell(root.getContext());
            return v;
        }
        return null;
    }

    public ServiceListItem getServiceListItem() {
        return (ServiceListItem) Utils.newInstance(this.classname);
    }
}
