/*
 * Builds the entry list for one day of a sleep logbook. It queries that logbook's non-deleted
 * events that overlap the day and sorts them by start, finish and uid. Encrypted entries are
 * decrypted and saved back, and each event becomes an EventListInfo. When events exist, an
 * optional header from createLZDListInfo comes first; with none, a single centred notice is shown
 * instead. The result replaces flattenedItems, and the list is notified.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import org.greenrobot.greendao.query.QueryBuilder;

import common.ServiceLocator;
import common.Strings;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class EventsAdapter extends LZDListAdapter {

    public void reload(Logbook logbook, Date day) {
        List<Item> items = new ArrayList<>();


        // The day runs from local midnight up to, but not including, the next midnight.
        Date start = DateHelper.clearTime(day);
        Date end = DateHelper.addDays(DateHelper.clearTime(day), 1);

        try {
            AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> eventQueryBuilder = eventDao.queryBuilder();
            // events starting, ending or running through the given day
            eventQueryBuilder.where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.IsLocalDeleted.eq(false),
                    eventQueryBuilder.or(
                            eventQueryBuilder.and(EventDao.Properties.Start.ge(start), EventDao.Properties.Start.lt(end)),
                            eventQueryBuilder.and(EventDao.Properties.Finish.ge(start), EventDao.Properties.Finish.lt(end)),
                            eventQueryBuilder.and(EventDao.Properties.Start.le(start), EventDao.Properties.Finish.ge(end))
                                    ));
            eventQueryBuilder.orderAsc(
                    EventDao.Properties.Start,
                    EventDao.Properties.Finish,
                    EventDao.Properties.Uid
            );

            List<Event> events = eventQueryBuilder.list();
            EventListInfo listInfo;

            if (events.size() == 0) {
                HeaderListinfo info = new HeaderListinfo(null, Strings.get("lzd_schlaf_no_events")).setCentered();
                items.add(new Item(info));
            } else {

                // The header item is added only when the day has events.
                ListInfo li = createLZDListInfo(logbook);
                if (li != null) {
                    items.add(new Item(li));
                }

                byte[] secureKey = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

                // After the first failed decryption, every later encrypted event is skipped and
                // left out of the list.
                boolean isOK = true;
                for (Event event : events) {
                    if (event.typ.equals("encrypted")) {
                        if (!isOK) continue;
                        CryptoUtils.DecryptResult result = CryptoUtils.decrypt(event.comment, secureKey);
                        if (result == null) {
                            isOK=false;
                            continue;
                        }
                        event.restoreFromJSON(result.getText());
                        eventDao.save(event);
                    }

                    // The row is built after decryption, so begin, end and phase come from the
                    // restored fields.
                    listInfo = new EventListInfo();
                    listInfo.event_id = event.uid;
                    listInfo.begin = event.start;
                    listInfo.end = event.finish;
                    listInfo.phase = event.value;

                    // Types other than "schlaf" carry the phase code in the type name after its
                    // prefix.
                    if(!event.typ.equals("schlaf")) {
                        listInfo.phase = event.typ.replace("schlaf_", "");
                    }

                    items.add(new Item(listInfo));

                }

            }

        }
        catch(Exception e) {
            // Any failure is only printed, and the items gathered so far are still published
            // below.
            e.printStackTrace();
        }

        flattenedItems = items;
        notifyDataSetChanged();
    }
}
