/*
 * Supplies default logbook factory behaviour for concrete factories to extend: no periodic work,
 * metadata passed through unchanged, and a plain list info. Its main job is building an upload
 * JSON object. It reads date ranges from the logbook's metadata, queries the logbook's non-deleted
 * events that overlap each range, and serialises each one with formatAsJSON.
 */
package com.elbetec.praxis_app.lzd;

import org.greenrobot.greendao.query.QueryBuilder;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractLogbookComponentFactory implements LogbookComponentFactory {
	private static String TAG = "AbstractLogbookFactory";

	@Override
	public LZD_ListInfo getListInfo(){
		return new LZD_ListInfo();
	}

	@Override
	public void doPeriodicLZDWork(Logbook lb){
		// do nothing here
	}

	@Override
	public String reformatEventMetadata(String eventmetadata){
		return eventmetadata;
	}

	/**
	 * Returns an object holding password_datum plus data.entries, or null if anything throws, such
	 * as metadata that is not valid JSON, lacks longterm, or holds an unparsable date.
	 */
	@Override
	public JSONObject formatLogbookAsJSON(Logbook lb){
		try{
			JSONObject res = new JSONObject();

			JSONObject data  = new JSONObject();
			JSONArray entries = new JSONArray();
			JSONObject metaData = new JSONObject(lb.metadata);
			// without metadata or valid ranges the result is sent with empty entries
			if(metaData.length() != 0){
				Log.d(TAG, "Metadaten: " + metaData);
				JSONArray rf = metaData.getJSONObject("longterm").getJSONArray("range_from");
				JSONArray rt = metaData.getJSONObject("longterm").getJSONArray("range_to");

				// Ranges are used only when both lists are non-empty and equally long, pairing
				// range_from[i] with range_to[i]; otherwise entries stays empty.
				if(rf.length() != 0 && rt.length() != 0 && rf.length() == rt.length()){
					for(int i = 0; i < rf.length(); i++){
						String f = rf.getString(i);
						String t = rt.getString(i);

						Date from, to;
						Log.d(TAG, "fetching Events from: " + f + "" + t);

						from = DateHelper.parse(f, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
						// The end date is moved one day forward so it works as an exclusive bound:
						// a range ending on day D queries up to midnight at the start of day D+1,
						// which covers all of day D.
						to = DateHelper.addDays(DateHelper.parse(t, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()), 1);

						QueryBuilder qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
						// events starting or ending in the range, or spanning it completely
						qb.where(
							EventDao.Properties.Logbook_id.eq(lb.uid),
							EventDao.Properties.IsLocalDeleted.eq(false),
							qb.or(
								qb.and(EventDao.Properties.Start.ge(from), EventDao.Properties.Start.lt(to)),
								qb.and(EventDao.Properties.Finish.gt(from), EventDao.Properties.Finish.le(to)),
								qb.and(EventDao.Properties.Start.le(from), EventDao.Properties.Finish.ge(to))
							)
						);
						qb.orderDesc(
							EventDao.Properties.Start
						);
						// Newest events come first, and sorting by Uid breaks ties between equal
						// start times so the order is stable.
						qb.orderAsc(EventDao.Properties.Uid);
						for(Object item : qb.list()){
							Event e = (Event) item;
							JSONObject eventJSON = formatAsJSON(e);
							// A null from formatAsJSON skips only that event rather than failing
							// the whole logbook.
							if(eventJSON != null){
								entries.put(eventJSON);
							}
						}
					}
				}
			}

			res.put("password_datum", lb.lzd_password);
			data.put("entries", entries);
			res.put("data", data);
			return res;
		}
		catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
}
