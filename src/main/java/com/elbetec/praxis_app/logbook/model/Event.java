/*
 * Represents one logbook event, stored through the session's EventDao and tied to its logbook by
 * logbook_id. restoreFromJSON and toJSON move it to and from a JSON string, with dates written as
 * UTC yyyyMMddHHmmss text. For typ "rheuma", value and rvalue trade places on the wire. clean
 * removes every event row at once.
 */
package com.elbetec.praxis_app.logbook.model;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
  public static final String TAG = "logbook.model.Event";

  public Long uid;
  public Long syncid = 0L;
  /**
   * Holds the owning Logbook's uid. Logbook.deleteLZD matches on this field to remove a logbook's
   * events.
   */
  public String logbook_id = "";
  /**
   * start, finish and lastmod default to the moment of construction until set or restored.
   */
  public Date start = new Date();
  public Date finish = new Date();
  public String typ = "";
  public String value = "";
  public Long ivalue = 0L;
  public Double rvalue = 0.0;
  public Date lastmod = new Date();
  public String comment = "";
  public Boolean isLocalDeleted = false;
  public Boolean isLZDSyncRequired = false;
  public String lzdid = "";

  public Event() {
  }

  public String getComment() {
    return comment;
  }

  public Date getFinish() {
    return finish;
  }

  public Boolean getIsLZDSyncRequired() {
    return isLZDSyncRequired;
  }

  public Boolean getIsLocalDeleted() {
    return isLocalDeleted;
  }

  public Long getIvalue() {
    return ivalue;
  }

  public Date getLastmod() {
    return lastmod;
  }

  public String getLogbook_id() {
    return logbook_id;
  }

  public String getLzdid() {
    return lzdid;
  }

  public Double getRvalue() {
    return rvalue;
  }

  public Date getStart() {
    return start;
  }

  public Long getSyncid() {
    return syncid;
  }

  public String getTyp() {
    return typ;
  }

  public Long getUid() {
    return uid;
  }

  public String getValue() {
    return value;
  }

  /**
   * Overwrites typ, ivalue, value, rvalue, comment, start, finish and lzdid. uid, syncid,
   * logbook_id, lastmod and both flags keep their values. A missing key or malformed JSON raises
   * JSONException, which is only printed. Fields assigned before the failing key stay changed, and
   * the rest keep their old values.
   */
  public void restoreFromJSON(String json) {
    try {
      JSONObject jsonobj = new JSONObject(json);
      typ = jsonobj.getString("typ");
      ivalue = jsonobj.getLong("ivalue");
      // typ is read first because it picks the mapping. For "rheuma", wire rvalue 3.7 becomes
      // value "3" through the int cast, and wire value "42.5" is parsed into rvalue 42.5. A
      // non-numeric value string throws NumberFormatException, which this catch does not handle.
      if (typ.equals("rheuma")) {
        value = String.valueOf((int) jsonobj.getDouble("rvalue"));
        rvalue = Double.parseDouble(jsonobj.getString("value"));
      } else {
        value = jsonobj.getString("value");
        rvalue = jsonobj.getDouble("rvalue");
      }
      comment = jsonobj.getString("comment");

      // The pattern has no milliseconds, so after a toJSON and restoreFromJSON round trip the
      // dates are kept only to the second.
      start = DateHelper.parse(jsonobj.getString("start"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
      finish = DateHelper.parse(jsonobj.getString("finish"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
      lzdid = jsonobj.getString("lzdid");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setFinish(Date finish) {
    this.finish = finish;
  }

  public void setIsLZDSyncRequired(Boolean isLZDSyncRequired) {
    this.isLZDSyncRequired = isLZDSyncRequired;
  }

  public void setIsLocalDeleted(Boolean isLocalDeleted) {
    this.isLocalDeleted = isLocalDeleted;
  }

  public void setIvalue(Long ivalue) {
    this.ivalue = ivalue;
  }

  public void setLastmod(Date lastmod) {
    this.lastmod = lastmod;
  }

  public void setLogbook_id(String logbook_id) {
    this.logbook_id = logbook_id;
  }

  public void setLzdid(String lzdid) {
    this.lzdid = lzdid;
  }

  public void setRvalue(Double rvalue) {
    this.rvalue = rvalue;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public void setSyncid(Long syncid) {
    this.syncid = syncid;
  }

  public void setTyp(String typ) {
    this.typ = typ;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * Inverse of restoreFromJSON; for "rheuma" value and rvalue are swapped on the wire as it reads
   * them.
   */
  public String toJSON() {
    JSONObject jsonobj = new JSONObject();
    try {
      jsonobj.put("ivalue", ivalue);
      if (typ.equals("rheuma")) {
        // For "rheuma", rvalue 42.9 is floored and sent as value "42", and the value string is
        // sent as rvalue. restoreFromJSON then maps both back into their own fields.
        jsonobj.put("value", String.valueOf((int) Math.floor(rvalue)));
        jsonobj.put("rvalue", value);
      } else {
        jsonobj.put("value", value);
        jsonobj.put("rvalue", rvalue);
      }
      jsonobj.put("comment", comment);
      jsonobj.put("start", DateHelper.format(start, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
      jsonobj.put("finish", DateHelper.format(finish, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
      jsonobj.put("typ", typ);
      jsonobj.put("lzdid", lzdid);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    // If a put throws, the keys added before it are still returned as a partial object.
    return jsonobj.toString();
  }

  /**
   * Deletes every Event row with a single statement without detaching loaded entities. It then
   * clears the session so cached Event objects are dropped. Any exception, including one from
   * getting the session, is swallowed silently.
   */
  public static void clean() {
    Log.d(TAG, "deleting all logbook messages from database");
    try {
      DaoSession daoSession = DBHolder.getInstance().getDefSession();
      daoSession.getEventDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
      daoSession.clear();
    } catch (Exception e) {
    }
  }
}
