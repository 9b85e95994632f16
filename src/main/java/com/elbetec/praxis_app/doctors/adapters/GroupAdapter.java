/*
 * Supplies the doctor groups for a list. They are built once from the whitespace-separated
 * "doctor_groups" string, with ids numbered from 1 in string order, and each group's name is shown
 * in a simple_list_item row.
 */
package com.elbetec.praxis_app.doctors.adapters;

import common.Strings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.DoctorGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private List<DoctorGroup> groups;

    public GroupAdapter() {
        groups = new ArrayList<>();

        String[] listGroups = Strings.get("doctor_groups").split("\\s+");
        long id = 0;
        // For example, "a b c" gives ids 1, 2 and 3; leading whitespace in the string would
        // produce an empty first name with id 1.
        for (String groupName : listGroups) {
            id++;
            groups.add(new DoctorGroup(groupName, id));
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        DoctorGroup group = (DoctorGroup) getItem(position);
        return group.id;
    }

    public String getKey(int position) {
        return groups.get(position).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            // Inflates new rows through the application context rather than the parent's, and
            // reuses convertView when it is given.
            LayoutInflater inflater = (LayoutInflater) MyApplication
                    .getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.simple_list_item, parent, false);
        }

        DoctorGroup group = (DoctorGroup) getItem(position);

        TextView nameText = (TextView) rowView.findViewById(R.id.name);
        nameText.setText(group.name);

        return rowView;
    }
}
