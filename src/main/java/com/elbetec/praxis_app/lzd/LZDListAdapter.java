/*
 * Builds the extra list entry that shows a logbook's stored date ranges. It returns null when
 * isPaedexpert() is false or there are no ranges, so callers must handle a missing entry.
 */
package com.elbetec.praxis_app.lzd;

import android.util.Log;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;

import java.util.List;

public class LZDListAdapter extends ListAdapter {
    private static final String TAG = "";
    protected ListInfo createLZDListInfo(Logbook lb) {
        if(lb.isPaedexpert()){
            List<Logbook.LZDRange> ranges = lb.getLZDRanges();
            Log.d(TAG, "got " + ranges.size() + " ranges");
            if(ranges.size() > 0){
                LZDRangeListInfo i = new LZDRangeListInfo();
                i.ranges = ranges;
                return i;
            }
        }

        return null;
    }
}
