/*
 * A list row that summarises one day of sleep-logbook entries. setDay parses the yyyyMMdd key,
 * then walks the day's events, counting code 0 and code 4 entries. It also sums minutes for codes
 * 1 to 3, clipped to that day. setupView renders the five figures into a DayCell. The counters
 * only grow, so calling setDay twice adds to the earlier totals.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.ui.DayCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DayListInfo extends ListInfo {
    /**
     * The same pattern as the adapter's group keys, so setDay can parse them back into a day.
     */
    private static String dateFormat = "yyyyMMdd";
    String TAG = "DayListInfo";
    private String dayRead;
    public String date;

    public DayGroup day;

    /**
     * bed and eat count entries; sleep, whine and cry hold minutes.
     */
    private long bed = 0;
    private long sleep = 0;
    private long whine = 0;
    private long cry= 0;
    private long eat = 0;



    public DayListInfo() {
        this.type = "logbook_type";
        this.isClickable = true;
        this.isLongClickable = false;
    }

    /**
     * Formats minutes as hours:minutes plus " h", padding the minutes to two digits. For example,
     * 0 gives "00:00 h", 75 gives "1:15 h" and 605 gives "10:05 h".
     */
    private String timeFormat(long minutes) {

        int minutes_i = (int)minutes;
        int hours = minutes_i / 60; //since both are ints, you get an int
        int min = minutes_i % 60;
        String result = "";

        if (hours == 0) {
            result += "00:";
        } else {
            result += hours;
            result += ":";
        }

        if (min < 10) {
            result += "0"+min;
        } else {
            result += min;
        }

        result += " h";

        return result;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DayCell(parent.getContext());
    }
    public void setDay(String _date, DayGroup _day) {
        this.date = _date;
        this.day = _day;
        Date day = DateHelper.parse(this.date, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        Date nextday = DateHelper.addDays(day, 1);
        dayRead = DateHelper.format(day, "dd.MM.yyyy");

        // If the key cannot be parsed, every total stays zero.
        if (this.day != null && day!=null && nextday!=null) {
            for (Event entry : this.day.events) {
                String value = entry.value;
                // For "schlaf" events the code is in value; for other types it is the type name
                // minus its prefix, so "schlaf_2" gives "2".
                if(!entry.typ.equals("schlaf")) {
                    value = entry.typ.replace("schlaf_", "");
                }

                if (value.equals("0")) {
                    bed += 1;
                } else if (value.equals("4")) {
                    eat += 1;
                } else {
                    //duration has to be counted within given day in "day"
                    Date start = entry.start;
                    Date finish = entry.finish;
                    // The interval is clipped to [day, nextday), so an entry crossing midnight
                    // counts only its share here. For example, sleep from 22:00 the previous
                    // evening to 06:00 adds 360 minutes.
                    if (DateHelper.getDateDiff(start, day, TimeUnit.MINUTES) > 0) {
                        start = day;
                    }
                    if (DateHelper.getDateDiff(finish, nextday, TimeUnit.MINUTES) < 0) {
                        finish = nextday;
                    }
                    // The duration is measured in seconds and divided by 60, which drops any
                    // partial minute.
                    long duration = DateHelper.getDateDiff(start, finish, TimeUnit.SECONDS) / 60;

                    //sleep, whine, cry
                    switch (value) {
                        case "1":
                            sleep += duration;
                            break;
                        case "2":
                            whine += duration;
                            break;
                        case "3":
                            cry += duration;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void setupView(View view) {
        if (view instanceof DayCell) {
            DayCell cell = (DayCell)view;
            List<String> data = new ArrayList<>();
            // DayCell receives the figures by position: bed count, sleep, whine, cry, then eat
            // count.
            data.add(String.valueOf(bed)+"-mal");
            data.add(timeFormat(sleep));
            data.add(timeFormat(whine));
            data.add(timeFormat(cry));
            data.add(String.valueOf(eat)+"-mal");

            cell.setData(dayRead, data);
        }
    }
}
