package com.elbetec.praxis_app.reminders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

/** A row of the services page with a reminder's alarm; a long tap deletes it. */
public class ReminderListInfo extends ListInfo {
    public ReminderAlarm alarm;

    public ReminderListInfo() {
        type = "reminder";
        // Long-clickable, so the list passes the long tap on to this row.
        isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        // setupView casts to ReminderCell, so both methods must agree on the view type.
        return new ReminderCell(parent.getContext());
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
        ((ReminderCell) view).setAlarm(alarm);
    }
}
