/*
 * A list row for one sleep-logbook entry, filled by the adapter with the event id, phase code,
 * start and end. setupView maps the phase to a colour and an icon from PhaseControl and builds a
 * date line plus a time-range text for an EventCell.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.lzd.schlaf.ui.EventCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.TimeZone;

public class EventListInfo extends ListInfo {

    String TAG = "lbs: schlaf:";

    public Long event_id;
    public String phase;
    public Date begin;
    public Date end;

    public EventListInfo() {
        this.type = "logbook_type";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof EventCell) {
            EventCell cell = (EventCell)view;
            // A non-numeric phase falls back to 0, so the row uses the first colour and icon.
            int ivalue = 0;
            try {
                ivalue = Integer.valueOf(this.phase);
            }
            catch (NumberFormatException e) {
                Log.d(TAG, "cannot get ivalue");
            }
            int color = PhaseControl.colors.get(ivalue);
            String icon = PhaseControl.icons.get(ivalue);

            String day = DateHelper.format(this.begin, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String begin = DateHelper.format(this.begin, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            // The end date is formatted separately so that entries crossing midnight can be
            // detected.
            String day2 = DateHelper.format(this.end, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String end = DateHelper.format(this.end, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

            String duration;

            // The text takes one of three shapes: "begin - endDate end Uhr" across days, "begin
            // Uhr" when both times match, and otherwise "begin - end Uhr".
            if(!day.equals(day2)) {
                duration = begin + " - " + day2+ " " + end + " Uhr";
            } else if (begin.equals(end)) {
                duration = begin + " Uhr";
            } else {
                duration = begin + " - " + end + " Uhr";
            }

            cell.setData(day, duration, icon, color);
        }
    }
}
