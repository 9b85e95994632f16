/*
 * Flattens list entries, grouped by section name or given as a plain list, into one row list and
 * builds each row's view from its ListInfo. Each distinct type string gets a view-type index,
 * which is also stored as the view's tag, so views are only reused between rows of one type. Rows
 * whose recyclableId is 100500 are further cached by position. Until a setItems overload runs, the
 * list is empty.
 */
package com.elbetec.praxis_app.core.lists;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public class ListAdapter extends BaseAdapter {
    private static final String TAG = "ListAdapter";

    public Map<String, List<ListInfo>> elements = null;
    /**
     * One Item per displayed row, in display order; every position-based method indexes into it.
     */
    protected List<Item> flattenedItems = new ArrayList<>();

    /**
     * Type strings in first-seen order, where a type's index is its view type. It is never
     * cleared, so indexes stay stable across setItems calls.
     */
    private ArrayList<String> itemTypes = new ArrayList<>();

    public class Item {
        public String type = "item";
        public String name = "";
        public ListInfo element = null;

        public Item() {
        }

        public Item(ListInfo el) {
            this();
            this.element = el;
        }
    }

    /**
     * Views cached under the key k plus position; both setItems overloads replace it, so rows from
     * an earlier list are not reused.
     */
    private HashMap<String, View> recyclablePool = new HashMap<>();

    public void setItems(Map<String, List<ListInfo>> what) {

        recyclablePool = new HashMap<>();

        elements = what;
        flattenedItems = new ArrayList<Item>();

        // Each map entry yields a header row built from a fresh ListInfo named after the key,
        // followed by its entries; row order follows the map's iteration order.
        for (Map.Entry<String, List<ListInfo>> entry : elements.entrySet()) {
            Item itm = new Item();
            itm.type = "header";
            itm.name = entry.getKey();
            ListInfo el = new ListInfo();
            itm.element = el;
            el.type = itm.type;
            el.name = itm.name;
            el.isClickable = false;

            // A section named dummy adds no header row, but its entries are still listed.
            if (!itm.name.equals("dummy")) flattenedItems.add(itm);
            if (!itemTypes.contains(itm.element.type)) itemTypes.add(itm.element.type);

            for (ListInfo lel : entry.getValue()) {
                Item item = new Item();
                item.type = lel.type;
                item.element = lel;
                flattenedItems.add(item);
                if (!itemTypes.contains(item.type)) itemTypes.add(item.type);
            }
        }

    }

    public void setItems(List<ListInfo> list) {

        recyclablePool = new HashMap<>();

        flattenedItems = new ArrayList<Item>();
        for (ListInfo lel : list) {
            Item item = new Item();
            item.type = lel.type;
            item.element = lel;
            flattenedItems.add(item);
            if (!itemTypes.contains(item.type)) itemTypes.add(item.type);
        }

    }

    /**
     * Fixed upper bound; the indexes from getItemViewType must stay below it, so at most 50
     * distinct types work.
     */
    @Override
    public int getViewTypeCount() {
        return 50;
    }

    @Override
    public int getCount() {
        return flattenedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return flattenedItems.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @Override
    public int getItemViewType(int i) {
        Item el = (Item) getItem(i);
        int tt;

        if (el == null || itemTypes == null) {
            return super.getItemViewType(i);
        }

        tt = itemTypes.indexOf(el.element.type);
        return tt;
    }

    public ListInfo getListItem(int location) {
        return flattenedItems.get(location).element;
    }

    public String getTypesHash() {
        return itemTypes.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item itm = (Item) getItem(position);

        //рецколлинг зайчика
        if (itm.element != null && itm.element.recyclableId == 100500) {
            String key = "k" + position;
            if (recyclablePool.containsKey(key)) {
                View view = recyclablePool.get(key);
                convertView = view;
            }
        }

        // The view is rebuilt when none is given or its tag differs from this row's type index; a
        // null from createView falls through to the layout lookup below.
        Integer mark = (Integer) getItemViewType(position);
        if (convertView == null || convertView.getTag() != mark) {
            if (itm.element != null) {
                convertView = itm.element.createView(parent);
                if (convertView != null) convertView.setTag(mark);
            }
        }
        if (convertView == null) { //old methods
            Log.w(TAG, "using old method!");
            MyApplication mac = MyApplication.instance;
            Context context = mac.getApplicationContext();
            // Legacy path: a row of type foo inflates the layout resource named list_foo.
            String name = "list_" + itm.type;
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(name, "layout", packageName);
            convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, parent, false);
        }

        itm.element.setupView(convertView, parent, this);


        // Cells with margins size themselves from the parent's current width after binding.
        if (convertView instanceof CellWithMargin) {
            CellWithMargin el = (CellWithMargin) convertView;
            el.calcSize(parent.getWidth());

        }

        if (itm.element.recyclableId == 100500) {
            recyclablePool.put("k" + position, convertView);
        }
        return convertView;
    }



}
