/*
 * Maps Chat objects to rows of the "CHAT" table for greenDAO. One column order holds throughout:
 * the Properties ordinal, the createTable column, the bind position (ordinal + 1) and the cursor
 * offset (offset + ordinal) must all agree. A new column therefore goes in the same place in each.
 * uid is the local row key, filled in after insert, and id is the server's id. Dates are stored as
 * epoch milliseconds, booleans as 0 and 1, and null objects as NULL.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.chat.model.Chat;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "CHAT".
 */
public class ChatDao extends AbstractDao<Chat, Long> {

    public static final String TABLENAME = "CHAT";

    /**
     * Properties of entity Chat. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Uid is the key, stored in SQLite's "_id" column.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        /**
         * A primitive long, so the column is NOT NULL and a row not yet uploaded stores 0.
         */
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
        public final static Property IsRead = new Property(4, int.class, "isRead", false, "IS_READ");
        public final static Property IsDoctor = new Property(5, int.class, "isDoctor", false, "IS_DOCTOR");
        public final static Property IsDelivered = new Property(6, int.class, "isDelivered", false, "IS_DELIVERED");
        public final static Property DoctorID = new Property(7, String.class, "doctorID", false, "DOCTOR_ID");
        public final static Property Attachment = new Property(8, String.class, "attachment", false, "ATTACHMENT");
        public final static Property Attachment_name = new Property(9, String.class, "attachment_name", false, "ATTACHMENT_NAME");
        public final static Property IsEncrypted = new Property(10, boolean.class, "isEncrypted", false, "IS_ENCRYPTED");
        public final static Property KeyBundleId = new Property(11, Long.class, "keyBundleId", false, "KEY_BUNDLE_ID");
        public final static Property Mark = new Property(12, String.class, "mark", false, "MARK");
    }

    public ChatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from handing out a deleted row's id again, so an old uid
        // cannot come to name a newer message.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"TEXT\" TEXT," + // 2: text
                "\"DATE\" INTEGER," + // 3: date
                "\"IS_READ\" INTEGER NOT NULL ," + // 4: isRead
                "\"IS_DOCTOR\" INTEGER NOT NULL ," + // 5: isDoctor
                "\"IS_DELIVERED\" INTEGER NOT NULL ," + // 6: isDelivered
                "\"DOCTOR_ID\" TEXT," + // 7: doctorID
                "\"ATTACHMENT\" TEXT," + // 8: attachment
                "\"ATTACHMENT_NAME\" TEXT," + // 9: attachment_name
                "\"IS_ENCRYPTED\" INTEGER NOT NULL ," + // 10: isEncrypted
                "\"KEY_BUNDLE_ID\" INTEGER," + // 11: keyBundleId
                "\"MARK\" TEXT);"); // 12: mark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Chat entity) {
        // The statement is reused across rows, so its bindings are cleared first. A null field
        // then stays unbound and is written as NULL instead of the previous row's value.
        stmt.clearBindings();
        // A null uid leaves _id NULL, and SQLite picks the next row id on insert.
        if (entity.uid != null) stmt.bindLong(1, entity.uid);
        stmt.bindLong(2, entity.id);
        if (entity.text != null) stmt.bindString(3, entity.text);
        // Stored as milliseconds since 1970 UTC and read back with new Date(long).
        if (entity.date != null) stmt.bindLong(4, entity.date.getTime());
        stmt.bindLong(5, entity.isRead);
        stmt.bindLong(6, entity.isDoctor);
        stmt.bindLong(7, entity.isDelivered);
        if (entity.doctorID != null) stmt.bindString(8, entity.doctorID);
        if (entity.attachment != null) stmt.bindString(9, entity.attachment);
        if (entity.attachment_name != null) stmt.bindString(10, entity.attachment_name);
        // SQLite has no boolean type: true is stored as 1, false as 0.
        stmt.bindLong(11, entity.isEncrypted ? 1L : 0L);
        if (entity.keyBundleId != null) stmt.bindLong(12, entity.keyBundleId);
        if (entity.mark != null) stmt.bindString(13, entity.mark);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Chat entity) {
        // The platform statement is wrapped so both overloads share one binding order.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Chat readEntity(Cursor cursor, int offset) {
        Chat entity = new Chat();
        // Filling goes through the three-argument overload, so the column mapping is written once.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Chat entity, int offset) {
        // offset is where this entity's columns begin in the cursor. With offset 0, _id is column
        // 0 and MARK is column 12.
        entity.uid = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.id = cursor.getLong(offset + 1);
        // A NULL column gives null, even though Chat starts its strings as "".
        entity.text = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.date = cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3));
        entity.isRead = cursor.getInt(offset + 4);
        entity.isDoctor = cursor.getInt(offset + 5);
        entity.isDelivered = cursor.getInt(offset + 6);
        entity.doctorID = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.attachment = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.attachment_name = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        // Any non-zero value reads as true.
        entity.isEncrypted = cursor.getShort(offset + 10) != 0;
        entity.keyBundleId = cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11);
        entity.mark = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
    }

    @Override
    protected final Long updateKeyAfterInsert(Chat entity, long rowId) {
        // greenDAO passes the new row id here. Storing it in uid lets later updates and deletes
        // find the row.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Chat entity) {
        return entity != null ? entity.uid : null;
    }

    @Override
    public boolean hasKey(Chat entity) {
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // greenDAO writes the new row id back through updateKeyAfterInsert only when this returns
        // true.
        return true;
    }
}
