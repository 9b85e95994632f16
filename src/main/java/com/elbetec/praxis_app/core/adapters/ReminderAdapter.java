/*
 * Shows each interval item in an ItemCell, with the same icon on every row, and reuses a recycled
 * cell when convertView already is one.
 */
package com.elbetec.praxis_app.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elbetec.praxis_app.services.ItemCell;

/** The check-up intervals, items "key:text", as rows that show their text. */
public class ReminderAdapter extends ArrayAdapter<String> {

    public ReminderAdapter(Context context, String[] items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCell cell = convertView instanceof ItemCell ? (ItemCell) convertView : new ItemCell(getContext());
        String item = getItem(position);
        // Shows the text after the first colon: "3:In three months" shows "In three months".
        // Without a colon, indexOf gives -1 and the whole item shows.
        cell.setText(item.substring(item.indexOf(':') + 1));
        cell.setIcon("\ue855");
        return cell;
    }
}
