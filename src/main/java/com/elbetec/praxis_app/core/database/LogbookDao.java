/*
 * Maps Logbook objects to rows of the LOGBOOK table and back. The key here is id in column _id;
 * uid is an ordinary TEXT column, unlike EventDao and MessageDao, where uid is the key. As in
 * those DAOs, a field's Property ordinal, its bind index minus one and its cursor offset step are
 * the same number, so adding or moving a column means editing Properties, createTable, bindValues
 * and readEntity together. Dates go in as epoch milliseconds, Booleans as 0 or 1, and nulls
 * round-trip as NULL.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Logbook;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "LOGBOOK".
 */
public class LogbookDao extends AbstractDao<Logbook, Long> {

    public static final String TABLENAME = "LOGBOOK";

    /**
     * Properties of entity Logbook. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set, so _id holds the Long id that readKey, getKey
         * and updateKeyAfterInsert use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Not the key: a TEXT column with no uniqueness rule, so two rows may hold the same uid.
         */
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Remote_id = new Property(2, String.class, "remote_id", false, "REMOTE_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Metadata = new Property(5, String.class, "metadata", false, "METADATA");
        /**
         * Strings are passed as bound parameters, so quotes or other SQL characters in them need
         * no escaping.
         */
        public final static Property Lzd_token = new Property(6, String.class, "lzd_token", false, "LZD_TOKEN");
        public final static Property Lzd_password = new Property(7, String.class, "lzd_password", false, "LZD_PASSWORD");
        /**
         * Nullable Booleans: the column can hold NULL, 0 or 1, and a null field is stored as NULL
         * rather than false.
         */
        public final static Property IsSynchronized = new Property(8, Boolean.class, "isSynchronized", false, "IS_SYNCHRONIZED");
        public final static Property Patient_id = new Property(9, String.class, "patient_id", false, "PATIENT_ID");
        public final static Property Confirmed = new Property(10, Boolean.class, "confirmed", false, "CONFIRMED");
        public final static Property PatientName = new Property(11, String.class, "patientName", false, "PATIENT_NAME");
        /**
         * LAST_MOD and LAST_SYNC both hold epoch milliseconds, so comparing the two columns
         * compares the times.
         */
        public final static Property LastMod = new Property(12, Date.class, "lastMod", false, "LAST_MOD");
        public final static Property LastSync = new Property(13, Date.class, "lastSync", false, "LAST_SYNC");
    }

    public LogbookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // True yields CREATE TABLE IF NOT EXISTS, which leaves an existing LOGBOOK table as it is
        // even if its columns differ.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"LOGBOOK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UID\" TEXT," + // 1: uid
                "\"REMOTE_ID\" TEXT," + // 2: remote_id
                "\"TYPE\" TEXT," + // 3: type
                "\"NAME\" TEXT," + // 4: name
                "\"METADATA\" TEXT," + // 5: metadata
                "\"LZD_TOKEN\" TEXT," + // 6: lzd_token
                "\"LZD_PASSWORD\" TEXT," + // 7: lzd_password
                "\"IS_SYNCHRONIZED\" INTEGER," + // 8: isSynchronized
                "\"PATIENT_ID\" TEXT," + // 9: patient_id
                "\"CONFIRMED\" INTEGER," + // 10: confirmed
                "\"PATIENT_NAME\" TEXT," + // 11: patientName
                "\"LAST_MOD\" INTEGER," + // 12: lastMod
                "\"LAST_SYNC\" INTEGER);"); // 13: lastSync
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails if LOGBOOK is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOGBOOK\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Logbook entity) {
        // Needed because a skipped null field would otherwise keep the value bound for the
        // previous entity on a reused statement.
        stmt.clearBindings();
        // A null id leaves _id unbound so SQLite assigns one; bind index 1 is ordinal 0, and so
        // on.
        if (entity.id != null) stmt.bindLong(1, entity.id);
        if (entity.uid != null) stmt.bindString(2, entity.uid);
        if (entity.remote_id != null) stmt.bindString(3, entity.remote_id);
        if (entity.type != null) stmt.bindString(4, entity.type);
        if (entity.name != null) stmt.bindString(5, entity.name);
        if (entity.metadata != null) stmt.bindString(6, entity.metadata);
        if (entity.lzd_token != null) stmt.bindString(7, entity.lzd_token);
        if (entity.lzd_password != null) stmt.bindString(8, entity.lzd_password);
        if (entity.isSynchronized != null) stmt.bindLong(9, entity.isSynchronized ? 1L : 0L);
        if (entity.patient_id != null) stmt.bindString(10, entity.patient_id);
        if (entity.confirmed != null) stmt.bindLong(11, entity.confirmed ? 1L : 0L);
        if (entity.patientName != null) stmt.bindString(12, entity.patientName);
        // A lastMod of new Date(5000) is stored as 5000; time-zone information is not kept.
        if (entity.lastMod != null) stmt.bindLong(13, entity.lastMod.getTime());
        if (entity.lastSync != null) stmt.bindLong(14, entity.lastSync.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Logbook entity) {
        // Delegates through a wrapper so the platform statement and greenDAO's statement share one
        // binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives null rather than the 0 that getLong alone would return.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Logbook readEntity(Cursor cursor, int offset) {
        // Requires a no-argument Logbook constructor; fields are filled in afterwards.
        Logbook entity = new Logbook();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Logbook entity, int offset) {
        // Each column is read at offset plus its ordinal, so offset positions this Logbook's
        // columns within a wider joined row.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.uid = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.remote_id = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.type = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.name = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.metadata = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.lzd_token = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.lzd_password = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        // A nonzero value reads as true, zero as false, NULL as null.
        entity.isSynchronized = cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0;
        entity.patient_id = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.confirmed = cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0;
        entity.patientName = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        // Turns the stored milliseconds back into a Date, the reverse of the getTime call in
        // bindValues.
        entity.lastMod = cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12));
        entity.lastSync = cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13));
    }

    @Override
    protected final Long updateKeyAfterInsert(Logbook entity, long rowId) {
        // Copies the new row id into id, not uid, so later updates and deletes of this object find
        // the row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Logbook entity) {
        // A null entity gives a null key; hasKey below does not check for null and throws.
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(Logbook entity) {
        // true once id is set, by the caller or by updateKeyAfterInsert.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows updates, which find the row by id.
        return true;
    }
}
