/*
 * Builds the day-by-day list for a sleep logbook. It loads the logbook's non-deleted events,
 * decrypts encrypted ones in place and saves them back, then files every event under each calendar
 * day it touches, keyed by a yyyyMMdd string. The groups become DayListInfo items, newest day
 * first, and are published through flattenedItems and notifyDataSetChanged. A logbook without
 * events yields a single centred notice item instead.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import common.ServiceLocator;
import common.Strings;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;

public class DayEventAdapter extends ListAdapter {

    private static String TAG = "DayEventAdapter";

    /**
     * yyyyMMdd strings sort in the same order as the days they represent, which the TreeMap below
     * relies on.
     */
    private String dateFormat = "yyyyMMdd";


    public void reload(Logbook logbook) {

        List<Item> items = new ArrayList<>();

        try {
            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            // The query order only affects the order in which events enter each group; the map
            // orders the days itself. Uid ascending breaks ties on equal start.
            List<Event> events = eventDao.queryBuilder()
                    .where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.IsLocalDeleted.eq(false))
                    .orderDesc(EventDao.Properties.Start)
                    .orderAsc(EventDao.Properties.Uid)
                    .list();


            if (events.size() == 0) {
                HeaderListinfo info = new HeaderListinfo(null, Strings.get("lzd_schlaf_no_events")).setCentered();
                items.add(new Item(info));

            }
            else {
                // The reverse comparator yields descending keys, so later days come first in the
                // list.
                Map<String, DayGroup> eventsMap = new TreeMap<>(Collections.reverseOrder());

                byte[] secureKey = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

                // After the first failed decryption, isOK stays false and every later encrypted
                // event is skipped without another attempt. Plain events are still grouped.
                boolean isOK = true;
                for (Event event : events) {
                    if (event.typ.equals("encrypted")) {
                        if (!isOK) continue;
                        CryptoUtils.DecryptResult result = CryptoUtils.decrypt(event.comment, secureKey);
                        if (result == null) {
                            isOK=false;
                            continue;
                        }
                        // The decrypted JSON restores the event's fields, and the event is saved
                        // through the DAO so the stored row holds them too.
                        event.restoreFromJSON(result.getText());
                        eventDao.save(event);
                    }

                    // Keys use the default time zone, so days are the device's local calendar
                    // days.
                    String key_start = DateHelper.format(event.start, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    String key_finish = DateHelper.format(event.finish, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                    DayGroup group = eventsMap.get(key_start);
                    if (group == null) {
                        group = new DayGroup();
                        eventsMap.put(key_start, group);
                    }
                    group.addEvent(event);
                    // For an event from day D to day D+3, it joins D, then D+3 here, and the loop
                    // below adds D+1 and D+2.
                    if(!key_finish.equals(key_start)) {
                        group = eventsMap.get(key_finish);
                        if (group == null) {
                            group = new DayGroup();
                            eventsMap.put(key_finish, group);
                        }
                        group.addEvent(event);
                        Date next_day = DateHelper.addDays(DateHelper.clearTime(event.start),1);
                        Date finish = DateHelper.clearTime(event.finish);
                        // Both dates are cleared to midnight, so the difference counts whole days.
                        // The loop stops before the finish day, which was already added.
                        while(DateHelper.getDateDiff(next_day, finish, TimeUnit.DAYS) > 0) {
                            key_start = DateHelper.format(next_day, dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                            group = eventsMap.get(key_start);
                            if (group == null) {
                                group = new DayGroup();
                                eventsMap.put(key_start, group);
                            }
                            group.addEvent(event);
                            next_day = DateHelper.addDays(next_day,1);
                        }
                    }
                }

                for (Map.Entry<String, DayGroup> entry : eventsMap.entrySet()) {
                    DayListInfo info = new DayListInfo();
                    info.setDay(entry.getKey(), entry.getValue());
                    items.add(new Item(info));
                }
            }
        }
        catch(Exception e) {
            Log.d("lzd_schlaf/schrei:", "gecatcht");
            e.printStackTrace();
        }

        // This runs after the try block, so the list is always replaced, even by a partial or
        // empty one.
        flattenedItems = items;
        notifyDataSetChanged();
    }
}
