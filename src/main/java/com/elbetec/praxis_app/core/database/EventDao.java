/*
 * Maps Event objects to rows of the EVENT table and back. Each Property gives a column its
 * ordinal, Java field and column name; bindValues binds a field at ordinal plus one, and
 * readEntity reads it at offset plus ordinal, so these three places must change together. Dates
 * are stored as epoch milliseconds and Booleans as 0 or 1, and a null field is written as SQL NULL
 * and read back as null. The row id SQLite assigns on insert is copied into uid, the key that
 * getKey, hasKey and updates rely on.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Event;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "EVENT".
 */
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set: uid is stored in the _id column that readKey
         * reads.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Syncid = new Property(1, Long.class, "syncid", false, "SYNCID");
        public final static Property Logbook_id = new Property(2, String.class, "logbook_id", false, "LOGBOOK_ID");
        /**
         * START, FINISH and LASTMOD hold the millisecond values that bindValues writes, so queries
         * on these properties compare times.
         */
        public final static Property Start = new Property(3, Date.class, "start", false, "START");
        public final static Property Finish = new Property(4, Date.class, "finish", false, "FINISH");
        public final static Property Typ = new Property(5, String.class, "typ", false, "TYP");
        public final static Property Value = new Property(6, String.class, "value", false, "VALUE");
        public final static Property Ivalue = new Property(7, Long.class, "ivalue", false, "IVALUE");
        public final static Property Rvalue = new Property(8, Double.class, "rvalue", false, "RVALUE");
        public final static Property Lastmod = new Property(9, Date.class, "lastmod", false, "LASTMOD");
        public final static Property Comment = new Property(10, String.class, "comment", false, "COMMENT");
        /**
         * Boolean wrappers give three states: null, false stored as 0, and true stored as 1.
         */
        public final static Property IsLocalDeleted = new Property(11, Boolean.class, "isLocalDeleted", false, "IS_LOCAL_DELETED");
        public final static Property IsLZDSyncRequired = new Property(12, Boolean.class, "isLZDSyncRequired", false, "IS_LZDSYNC_REQUIRED");
        public final static Property Lzdid = new Property(13, String.class, "lzdid", false, "LZDID");
    }

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // if an EVENT table exists, whatever its columns.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT makes SQLite hand out ids above any used before, so ids of deleted rows
        // are not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                "\"SYNCID\" INTEGER," + // 1: syncid
                "\"LOGBOOK_ID\" TEXT," + // 2: logbook_id
                "\"START\" INTEGER," + // 3: start
                "\"FINISH\" INTEGER," + // 4: finish
                "\"TYP\" TEXT," + // 5: typ
                "\"VALUE\" TEXT," + // 6: value
                "\"IVALUE\" INTEGER," + // 7: ivalue
                "\"RVALUE\" REAL," + // 8: rvalue
                "\"LASTMOD\" INTEGER," + // 9: lastmod
                "\"COMMENT\" TEXT," + // 10: comment
                "\"IS_LOCAL_DELETED\" INTEGER," + // 11: isLocalDeleted
                "\"IS_LZDSYNC_REQUIRED\" INTEGER," + // 12: isLZDSyncRequired
                "\"LZDID\" TEXT);"); // 13: lzdid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails if the table is missing.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        // The statement can be reused across entities, and null fields below are skipped; without
        // this clear a skipped index would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
        // A null uid leaves _id unbound, so SQLite picks a new id on insert; bind indexes are
        // 1-based, one above the property ordinal.
        if (entity.uid != null) stmt.bindLong(1, entity.uid);
        if (entity.syncid != null) stmt.bindLong(2, entity.syncid);
        if (entity.logbook_id != null) stmt.bindString(3, entity.logbook_id);
        // A start of new Date(1000) is stored as 1000; only the instant is kept, no time zone.
        if (entity.start != null) stmt.bindLong(4, entity.start.getTime());
        if (entity.finish != null) stmt.bindLong(5, entity.finish.getTime());
        if (entity.typ != null) stmt.bindString(6, entity.typ);
        if (entity.value != null) stmt.bindString(7, entity.value);
        if (entity.ivalue != null) stmt.bindLong(8, entity.ivalue);
        if (entity.rvalue != null) stmt.bindDouble(9, entity.rvalue);
        if (entity.lastmod != null) stmt.bindLong(10, entity.lastmod.getTime());
        if (entity.comment != null) stmt.bindString(11, entity.comment);
        // true binds 1 and false binds 0; a null Boolean leaves the column NULL.
        if (entity.isLocalDeleted != null) stmt.bindLong(12, entity.isLocalDeleted ? 1L : 0L);
        if (entity.isLZDSyncRequired != null) stmt.bindLong(13, entity.isLZDSyncRequired ? 1L : 0L);
        if (entity.lzdid != null) stmt.bindString(14, entity.lzdid);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        // Wraps the platform statement so both overloads go through the one binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Yields null for a NULL _id instead of the 0 that getLong alone would give.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Requires Event to have a no-argument constructor; the fields are then filled in place.
        Event entity = new Event();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // offset is where this entity's first column sits in the row, so the same code reads an
        // Event standing alone or after another table's columns in a joined query.
        entity.uid = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.syncid = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.logbook_id = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.start = cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3));
        entity.finish = cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4));
        entity.typ = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.value = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.ivalue = cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7);
        entity.rvalue = cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8);
        entity.lastmod = cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9));
        entity.comment = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        // Any nonzero stored value reads as true, so a stored 2 also becomes true.
        entity.isLocalDeleted = cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0;
        entity.isLZDSyncRequired = cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0;
        entity.lzdid = cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13);
    }

    @Override
    protected final Long updateKeyAfterInsert(Event entity, long rowId) {
        // Writes the new id into the caller's object, so later update or delete calls on that
        // object find its row.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        // Returns null for a null entity, while hasKey below throws NullPointerException on one.
        return entity != null ? entity.uid : null;
    }

    @Override
    public boolean hasKey(Event entity) {
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets update calls run; they locate the row by uid.
        return true;
    }
}
