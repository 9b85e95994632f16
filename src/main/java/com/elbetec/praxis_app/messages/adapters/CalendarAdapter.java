/*
 * Backs a ListView with its own list of calendars; reload replaces the list and setChecked moves
 * the check mark, and both notify the list so visible rows redraw through getView.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.messages.views.CalendarCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The device calendars to pick from, one CalendarCell each.
 */
public class CalendarAdapter extends BaseAdapter {

    private final List<CalendarInfo> calendars = new ArrayList<>();

    public void reload(List<CalendarInfo> list) {
        calendars.clear();
        // Only the references are copied, so later changes to the passed list are not seen, but
        // the CalendarInfo objects are shared and setChecked changes them for the caller too.
        calendars.addAll(list);
        notifyDataSetChanged();
    }

    /** Checks the calendar with this name and unchecks the others. */
    public void setChecked(String name) {
        for (CalendarInfo calendar : calendars) {
            // Matches by exact name, so two calendars with the same name would both be checked.
            calendar.checked = name.equals(calendar.name);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return calendars.size();
    }

    @Override
    public CalendarInfo getItem(int position) {
        return calendars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarCell cell = convertView instanceof CalendarCell ? (CalendarCell) convertView : new CalendarCell(parent.getContext());
        cell.setCalendar(getItem(position));
        cell.calcSize(parent.getWidth());
        return cell;
    }
}
