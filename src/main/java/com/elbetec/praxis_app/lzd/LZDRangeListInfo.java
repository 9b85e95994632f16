/*
 * Describes a list entry that cannot be clicked or long-clicked. It renders a list of date ranges
 * into an LZDRangeCell, one range per line under a shared localized caption.
 */
package com.elbetec.praxis_app.lzd;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.List;

public class LZDRangeListInfo extends ListInfo {
    /**
     * Must be set before setupView runs, because the loop there iterates it directly and a null
     * list throws.
     */
    public List<Logbook.LZDRange> ranges;
    public LZDRangeListInfo(){
        type = "logbook_type";
        icon = "";

        isClickable = false;
        isLongClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new LZDRangeCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if(view instanceof LZDRangeCell){
            LZDRangeCell rc = (LZDRangeCell)view;
            StringBuffer text = new StringBuffer();
            for(Logbook.LZDRange r : ranges){
                // Each range becomes one "from - to" line in dd.MM.yyyy form, formatted in UTC
                // rather than the device time zone.
                text.append(DateHelper.format(r.from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
                text.append(" - ");
                text.append(DateHelper.format(r.to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
                text.append("\n");
            }
            rc.setData(
                Strings.get("lzd_paedexpert_ranges"),
                text.toString().trim()
            );
        }
    }
}
