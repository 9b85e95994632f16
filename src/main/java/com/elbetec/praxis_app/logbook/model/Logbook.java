/*
 * Models one logbook with its LZD credentials, metadata JSON and owning patient. Logbooks are
 * stored through LogbookDao, and the file lzd_logbooks.xml is an older store. Loading reads the
 * table first and falls back to the file only when the table has no rows or has no row for the
 * uid. migrateLogbooksToDatabase copies file entries into the table and deletes the file once the
 * counts agree. The patient field is resolved from patient_id through the AccountSource's
 * lastKnownAccount. Events belong to a logbook when their logbook_id equals uid, and deleteLZD
 * removes them together with the logbook.
 */
package com.elbetec.praxis_app.logbook.model;

import common.ServiceLocator;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.database.LogbookDao;
import com.elbetec.praxis_app.core.database.LogbookDao.Properties;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import json.JsonBody;

import xml.XmlResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import util.ListUtils;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logbook {
  private static final String TAG = "lbs:";

  /**
   * Database key. deleteLZD treats a non-null id as a table row and a null id as an entry that
   * lives only in the legacy file.
   */
  public Long id;
  /**
   * Used for lookups, for skipping duplicates during migration, and as Event.logbook_id.
   * generateUniqueId produces new values.
   */
  public String uid = "";
  public String remote_id = "";
  // type
  public String type = "";
  // name of this logbook
  public String name = "";
  // info about logbook, with information for LZD sync
  public String metadata = "";
  public String lzd_token = "";
  // password for LZD, when available
  public String lzd_password = "";
  // synchronized with LZD
  public Boolean isSynchronized = false;
  public String patient_id = "";

  public Boolean confirmed = false;

  /**
   * Still read from and written to the legacy XML file as patient_name.
   */
  @Deprecated
  public String patientName = "";

  public Date lastMod = new Date();
  public Date lastSync = new Date();
  /**
   * Cached patient object. saveLZDLogbooks and getCompoundMetadata prefer its ID over patient_id
   * when it is set.
   */
  private Patient patient;

  /**
   * Returns all table rows ordered by id, each with its patient resolved by init. Only when the
   * table has no rows does it return the legacy file's logbooks instead.
   */
  public static List<Logbook> loadLZDLogbooks() {
    // get from database
    List<Logbook> logbooks;
    DaoSession daoSession = DBHolder.getInstance().getDefSession();
    LogbookDao logbookDao = daoSession.getLogbookDao();
    QueryBuilder<Logbook> qb = logbookDao.queryBuilder();
    logbooks = qb.orderAsc(Properties.Id).list();

    if (logbooks.size() != 0) {
      Log.d(TAG, "db: got " + logbooks.size() + " logbooks from db");
      for (Logbook logbook : logbooks) {
        logbook.init();
      }
      return logbooks;
    }

    return loadLogbooksFile();
  }

  /** The logbooks of the legacy XML file; empty when there is none or it cannot be read. */
  private static List<Logbook> loadLogbooksFile() {
    // old: load from the xml file
    String path = "lzd_logbooks.xml";
    List<Logbook> newLogbooks = new ArrayList<Logbook>();
    try {
      if (!LocalStorage.fileExists(path)) {
        return newLogbooks;
      }
      String xmlData = LocalStorage.readString(path);
      XmlResponse xml = XmlResponse.parse(xmlData);
      if (xml != null) {
        List<XmlResponse> items = xml.getChildren("logbook");
        for (XmlResponse itemXml : items) {
          Logbook item = new Logbook();
          item.name = StringHelper.unescapeEntities(itemXml.getText("name", ""));
          item.type = StringHelper.unescapeEntities(itemXml.getText("typ", ""));
          item.uid = StringHelper.unescapeEntities(itemXml.getText("uid", ""));
          item.metadata = StringHelper.unescapeEntities(itemXml.getText("metadata", ""));
          item.lzd_token = StringHelper.unescapeEntities(itemXml.getText("lzd_token", ""));
          item.lzd_password = StringHelper.unescapeEntities(itemXml.getText("lzd_password", ""));
          // The flags are true only for the exact text "true". Any other text, or a missing
          // element, gives false.
          item.isSynchronized = itemXml.getText("sync", "").equals("true");

          // remote_id, lastMod and lastSync change only when a value is present or parses.
          // Otherwise the defaults stay: an empty string, or the time of construction.
          String remoteIdSEL = itemXml.getText("remote_id");
          if (remoteIdSEL != null) {
            item.remote_id = remoteIdSEL;
          }
          item.confirmed = itemXml.getText("confirmed", "").equals("true");

          Date lastLocalModSEL = DateHelper.parse(itemXml.getText("lastMod"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
          if (lastLocalModSEL != null) {
            item.lastMod = lastLocalModSEL;
          }

          Date lastSyncSEL = DateHelper.parse(itemXml.getText("lastSync"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
          if (lastSyncSEL != null) {
            item.lastSync = lastSyncSEL;
          }
          item.patientName = StringHelper.unescapeEntities(itemXml.getText("patient_name", ""));
          String patientId = itemXml.getText("patient_id", "");

          // Requires an AccountSource with a lastKnownAccount. An exception here ends the loop in
          // the catch below, keeping only the entries added before it.
          AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
          item.patient = accountSource.lastKnownAccount.getPatientById(patientId);
          item.patient_id = patientId;

          newLogbooks.add(item);
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "error by parse:" + e.getMessage());
    }

    return newLogbooks;
  }

  /**
   * True while the legacy file exists. Migration deletes it once the counts match, and deleteLZD
   * or saveLZDLogbooks delete it when no entries remain.
   */
  public static boolean needsToMigrate(){
    return LocalStorage.fileExists("lzd_logbooks.xml");
  }

  /**
   * It reads lzd logbooks from file and write into the database
   * */
  public static void migrateLogbooksToDatabase() {
    DaoSession daoSession = DBHolder.getInstance().getDefSession();
    LogbookDao logbookDao = daoSession.getLogbookDao();
    // the file's logbooks: loadLZDLogbooks gives the table's rows once it has one, and the file
    // would be deleted with its logbooks not migrated
    List<Logbook> logbooks = loadLogbooksFile();
    int localDbLen = logbooks.size();

    // Entries whose uid already has a row are skipped, so repeating the migration adds no
    // duplicates.
    for (Logbook logbook : logbooks) {
      Logbook findBook = logbookDao.queryBuilder().where(Properties.Uid.eq(logbook.uid)).limit(1).unique();
      if (findBook == null) {
        logbookDao.save(logbook);
        Log.d(TAG, "db: migrated logbook: " + logbook.type + " " + logbook.name);
      }
    }

    // Compares the total row count with the number of file entries. For example, 3 file entries in
    // an empty table give 3 rows, and the file is deleted. If the table already held 2 other rows,
    // the count is 5 and the file is kept.
    long logbookDBlen = logbookDao.count();
    if (localDbLen == logbookDBlen) {
      Log.d(TAG, "db: migrated " + logbookDBlen + " logbooks");
      LocalStorage.delete("lzd_logbooks.xml");
      Log.d(TAG, "db: logbooks file deleted after migration");
    }
  }

  /**
   * Returns the row with this uid, with its patient resolved by init. Without such a row, it
   * returns the first legacy file entry with that uid, or null when none matches.
   */
  public static Logbook loadLZDLogbook(String uid) {
    DaoSession daoSession = DBHolder.getInstance().getDefSession();
    LogbookDao logbookDao = daoSession.getLogbookDao();
    Logbook result = logbookDao.queryBuilder().where(Properties.Uid.eq(uid)).limit(1).unique();
    if (result != null) {
      result.init();
      return result;
    } else {
      List<Logbook> oldLogbooks = loadLogbooksFile();
      for (Logbook logbook : oldLogbooks) {
        if (logbook.uid.equals(uid)) {
          result = logbook;
          break;
        }
      }
      return result;
    }
  }

  /**
   * Rewrites the whole legacy file from the list, or deletes the file when the list is empty. An
   * attached patient's ID is written in place of patient_id. Errors are only printed.
   */
  private static void saveLZDLogbooks(List<Logbook> logbooks) {
    if (logbooks.size() == 0) {
      LocalStorage.delete("lzd_logbooks.xml");
      return;
    }
    try {
      XmlResponse xmlResponse = new XmlResponse("logbooks");
      for (Logbook logbook : logbooks) {
        XmlResponse logbookXML = new XmlResponse("logbook");
        xmlResponse.addChild(logbookXML);
        logbookXML.putValue("name", logbook.name);
        logbookXML.putValue("typ", logbook.type);
        logbookXML.putValue("uid", logbook.uid);
        logbookXML.putValue("metadata", logbook.metadata);
        logbookXML.putValue("lzd_token", logbook.lzd_token);
        logbookXML.putValue("lzd_password", logbook.lzd_password);
        logbookXML.putValue("sync", logbook.isSynchronized ? "true" : "false");
        logbookXML.putValue("confirmed", logbook.confirmed ? "true" : "false");
        logbookXML.putValue("lastMod", DateHelper.format(logbook.lastMod, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
        logbookXML.putValue("lastSync", DateHelper.format(logbook.lastSync, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
        logbookXML.putValue("patient_name", logbook.patientName);

        logbookXML.putValue("remote_id", logbook.remote_id);

        if (logbook.patient != null) {
          logbookXML.putValue("patient_id", logbook.patient.ID);
        } else {
          logbookXML.putValue("patient_id", logbook.patient_id);
        }
      }
      LocalStorage.saveString("lzd_logbooks.xml", xmlResponse.toString());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws random UUIDs until one matches no uid from loadLZDLogbooks. That list is the table's
   * rows, or the file's entries when the table is empty.
   */
  public static String generateUniqueId() {
    String uuid = UUID.randomUUID().toString();
    List<Logbook> allLogbooks = loadLZDLogbooks();
    boolean uniqueUUIDNotFound = true;
    while (uniqueUUIDNotFound) {
      Logbook match = null;
      for (Logbook logbook : allLogbooks) {
        if (logbook.uid.equals(uuid)) {
          match = logbook;
        }
      }
      if (match != null) {
        uuid = UUID.randomUUID().toString();
      } else {
        uniqueUUIDNotFound = false;
      }
    }
    return uuid;
  }

  /**
   * One from/to date pair built by getLZDRanges from the metadata.
   */
  public static class LZDRange {
    public LZDRange(Date from, Date to) {
      this.from = from;
      this.to = to;
    }

    public Date from;
    public Date to;
  }

  /**
   * For a saved row, deletes the row and every event whose logbook_id equals this uid, then clears
   * the session so cached events are dropped.
   */
  public void deleteLZD() {

    // new database
    if (this.id != null) {
      DaoSession daoSession = DBHolder.getInstance().getDefSession();
      daoSession.getLogbookDao().delete(this);

      try {
        daoSession = DBHolder.getInstance().getDefSession();
        daoSession.queryBuilder(Event.class).where(EventDao.Properties.Logbook_id.eq(this.uid)).buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.clear();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    // old: added for backward compatibility
    if (Logbook.needsToMigrate()) {
      List<Logbook> oldLogbooks = loadLogbooksFile();
      String idToDelete = this.uid;
      oldLogbooks = ListUtils.filter(oldLogbooks, new ListUtils.Filter<Logbook>() {
        public boolean isIncluded(Logbook item) {
          return !item.uid.equals(idToDelete);
        }
      });
      try {
        DaoSession daoSession = DBHolder.getInstance().getDefSession();
        daoSession.queryBuilder(Event.class).where(EventDao.Properties.Logbook_id.eq(this.uid)).buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.clear();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (oldLogbooks.size() == 0) {
        LocalStorage.delete("lzd_logbooks.xml");
      } else {
        saveLZDLogbooks(oldLogbooks);
      }

    }
  }

  /**
   * Builds the class name from type, so type "abc" gives "lzd.abc.LogbookFactory". Any failure,
   * such as a missing class or a failed cast, is printed and null is returned, so callers must
   * handle null.
   */
  public LogbookComponentFactory getComponentFactory() {
    String factoryClassName = "lzd." + type + ".LogbookFactory";
    LogbookComponentFactory component = null;
    try {
      component = (LogbookComponentFactory) Utils.newInstance(factoryClassName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return component;
  }

  /**
   * Returns metadata plus real_name, real_type, real_patient_id and real_lzd_token, the same keys
   * restoreFromMetadata reads. real_patient_id comes from the attached patient, otherwise from a
   * non-empty patient_id, and is left out otherwise. Metadata that does not parse as a JSON object
   * yields "{}".
   */
  public String getCompoundMetadata() {
    try {
      JSONObject compoundObj = new JSONObject(metadata);

      compoundObj.put("real_name", name);
      compoundObj.put("real_type", type);
      if (patient != null) {
        compoundObj.put("real_patient_id", patient.ID);
      } else if (!patient_id.equals("")) {
        compoundObj.put("real_patient_id", patient_id);
      }
      compoundObj.put("real_lzd_token", lzd_token);

      return compoundObj.toString();
    } catch (JSONException e) {
      return "{}";
    }
  }

  public Boolean getConfirmed() {
    return confirmed;
  }

  public Long getId() {
    return id;
  }

  public Boolean getIsSynchronized() {
    return isSynchronized;
  }


  /**
   * Pairs entries by index from metadata.longterm.range_from and range_to, each parsed as
   * dd.MM.yyyy in UTC. The loop follows range_to's length, so a shorter range_from throws
   * JSONException. That exception ends parsing and returns the ranges built so far, and missing
   * keys give an empty list.
   */
  public List<LZDRange> getLZDRanges() {
    List<LZDRange> ranges = new ArrayList<>();
    try {
      JSONObject meta = new JSONObject(metadata);
      meta = meta.getJSONObject("longterm");
      JSONArray rangesToJSON = meta.getJSONArray("range_to");
      JSONArray rangesFromJSON = meta.getJSONArray("range_from");

      String pattern = "dd.MM.yyyy";
      for (int j = 0; j < rangesToJSON.length(); j++) {
        String t = rangesToJSON.getString(j);
        String f = rangesFromJSON.getString(j);

        Date rangeTo = DateHelper.parse(t, pattern, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
        Date rangeFrom = DateHelper.parse(f, pattern, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

        LZDRange range = new LZDRange(rangeFrom, rangeTo);
        ranges.add(range);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return ranges;
  }

  public Date getLastMod() {
    return lastMod;
  }

  public Date getLastSync() {
    return lastSync;
  }

  public String getLzd_password() {
    return lzd_password;
  }

  public String getLzd_token() {
    return lzd_token;
  }

  public String getMetadata() {
    return metadata;
  }

  public String getName() {
    return name;
  }

  /**
   * Looks up and caches the patient only when none is attached and patient_id is non-empty. If the
   * lookup returns null, the next call tries again.
   */
  public Patient getPatient() {
    if (patient == null && patient_id != null && !patient_id.equals("")) {
      AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
      patient = accountSource.lastKnownAccount.getPatientById(this.patient_id);
    }

    return patient;
  }

  public String getPatientName() {
    return patientName;
  }

  public String getPatient_id() {
    return patient_id;
  }

  public String getRemote_id() {
    return remote_id;
  }

  public String getType() {
    return type;
  }

  public String getUid() {
    return uid;
  }

  /**
   * Runs the lookup on every call and replaces any attached patient, even when patient_id is
   * empty.
   */
  public void init() {
    if (patient_id != null) {
      AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
      this.patient = accountSource.lastKnownAccount.getPatientById(patient_id);
    }
  }

  /**
   * True only when both lzd_password and lzd_token are non-null and non-empty.
   */
  public boolean isPaedexpert() {
    if (lzd_password == null || lzd_password.equals("") ||
      lzd_token == null || lzd_token.equals("")) {
      return false;
    }
    return true;
  }

  /**
   * Backward compatibility: read info about logbook from metadata.
   */
  public void restoreFromMetadata(Account account) {
    // Does nothing when metadata parses to NULL. Otherwise each key replaces its field, and the
    // current value is kept when the key is absent. lzd_password is taken from password_datum.
    JsonBody metadataParser = JsonBody.parse(this.metadata);
    if (metadataParser.type != JsonBody.Type.NULL) {
      this.name = metadataParser.get("real_name").asString(this.name);
      this.type = metadataParser.get("real_type").asString(this.type);
      this.lzd_token = metadataParser.get("real_lzd_token").asString(this.lzd_token);
      this.lzd_password = metadataParser.get("password_datum").asString(this.lzd_password);

      // asString() is called without a fallback, so patient_id is overwritten here even when
      // real_patient_id is absent.
      String patientID = metadataParser.get("real_patient_id").asString();
      this.patient_id = patientID;
      this.patient = account.getPatientById(patientID);
      if (this.patient != null) {
        Log.d(TAG, "patient restored to " + this.patient.getFullName());
      } else {
        Log.d(TAG, "cannot find patient in logbook. id: " + patientID);
      }
    }
  }

  /**
   * Inserts or updates this row through LogbookDao.save and leaves the legacy file untouched.
   */
  public void saveLZD() {
    // new database
    DaoSession daoSession = DBHolder.getInstance().getDefSession();
    LogbookDao logbookDao = daoSession.getLogbookDao();
    logbookDao.save(this);
  }

  public void setConfirmed(Boolean confirmed) {
    this.confirmed = confirmed;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setIsSynchronized(Boolean isSynchronized) {
    this.isSynchronized = isSynchronized;
  }

  public void setLastMod(Date lastMod) {
    this.lastMod = lastMod;
  }

  public void setLastSync(Date lastSync) {
    this.lastSync = lastSync;
  }

  public void setLzd_password(String lzd_password) {
    this.lzd_password = lzd_password;
  }

  public void setLzd_token(String lzd_token) {
    this.lzd_token = lzd_token;
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets the patient and its patient_id.
   */
  public void setPatient(Patient patient) {
    this.patient = patient;
    if (patient != null) {
      this.patient_id = patient.ID;
    } else {
      this.patient_id = "";
    }
  }

  public void setPatientName(String patientName) {
    this.patientName = patientName;
  }

  public void setPatient_id(String patient_id) {
    this.patient_id = patient_id;
  }

  public void setRemote_id(String remote_id) {
    this.remote_id = remote_id;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  // region Util

  @Override
  public String toString() {
    // Multi-line dump of the stored fields for logging. It omits the patient object and the dates.
    return "\n" +
      "--- Logbook " + uid + "\n" +
      "type: " + type + " ---\n" +
      "name: " + name + "\n" +
      "lzd_token: " + lzd_token + "\n" +
      "lzd_password: " + lzd_password + "\n" +
      "isSynchronized: " + isSynchronized + "\n" +
      "remote id: " + remote_id + "\n" +
      "metadata: " + metadata + "\n" +
      "patient id: " + patient_id + "\n" +
      "--------" + "\n";
  }

  // endregion
}
