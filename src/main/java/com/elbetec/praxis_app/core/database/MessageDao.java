/*
 * Maps Message objects to rows of the MESSAGE table and back. A field's Property ordinal is the
 * cursor offset step in readEntity and one less than its bind index in bindValues, so all three
 * must change together with createTable. Unlike the other DAOs shown, four flags are primitive
 * booleans in NOT NULL columns: they are bound on every write and read with no null check, while
 * the remaining fields are nullable and round-trip as NULL. The row id from an insert is written
 * back into uid, the key.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.messages.model.Message;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, primary key: uid lives in _id; message_id below is a separate INTEGER column
         * with no key role.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Message_id = new Property(1, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property Patient_id = new Property(2, String.class, "patient_id", false, "PATIENT_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Doctor_id = new Property(4, String.class, "doctor_id", false, "DOCTOR_ID");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        /**
         * boolean.class rather than Boolean.class: isRead, isConfirmable, isConfirmed and
         * isDeleted have no null state and map to NOT NULL columns.
         */
        public final static Property IsRead = new Property(7, boolean.class, "isRead", false, "IS_READ");
        public final static Property IsConfirmable = new Property(8, boolean.class, "isConfirmable", false, "IS_CONFIRMABLE");
        public final static Property IsConfirmed = new Property(9, boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property IsDeleted = new Property(10, boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property ConfirmText = new Property(11, String.class, "confirmText", false, "CONFIRM_TEXT");
        public final static Property RawAttachments = new Property(12, String.class, "rawAttachments", false, "RAW_ATTACHMENTS");
        /**
         * Stored as epoch milliseconds, so queries on this property compare times.
         */
        public final static Property Date = new Property(13, Date.class, "date", false, "DATE");
        public final static Property PatientName = new Property(14, String.class, "patientName", false, "PATIENT_NAME");
        /**
         * APPOINTMENT_DATE is TEXT, not a millisecond value like DATE, so comparisons on it are
         * string comparisons.
         */
        public final static Property Appointment_date = new Property(15, String.class, "appointment_date", false, "APPOINTMENT_DATE");
        public final static Property Appointment_id = new Property(16, Long.class, "appointment_id", false, "APPOINTMENT_ID");
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The four NOT NULL flag columns would reject an insert that left them unbound; bindValues
        // binds them on each call, so inserts through this DAO fill them.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                "\"MESSAGE_ID\" INTEGER," + // 1: message_id
                "\"PATIENT_ID\" TEXT," + // 2: patient_id
                "\"NAME\" TEXT," + // 3: name
                "\"DOCTOR_ID\" TEXT," + // 4: doctor_id
                "\"CONTENT\" TEXT," + // 5: content
                "\"TYPE\" TEXT," + // 6: type
                "\"IS_READ\" INTEGER NOT NULL ," + // 7: isRead
                "\"IS_CONFIRMABLE\" INTEGER NOT NULL ," + // 8: isConfirmable
                "\"IS_CONFIRMED\" INTEGER NOT NULL ," + // 9: isConfirmed
                "\"IS_DELETED\" INTEGER NOT NULL ," + // 10: isDeleted
                "\"CONFIRM_TEXT\" TEXT," + // 11: confirmText
                "\"RAW_ATTACHMENTS\" TEXT," + // 12: rawAttachments
                "\"DATE\" INTEGER," + // 13: date
                "\"PATIENT_NAME\" TEXT," + // 14: patientName
                "\"APPOINTMENT_DATE\" TEXT," + // 15: appointment_date
                "\"APPOINTMENT_ID\" INTEGER);"); // 16: appointment_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists false makes this fail when MESSAGE is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // The statement may be reused; clearing stops a skipped null field from keeping the
        // previous entity's value.
        stmt.clearBindings();
        // A null uid leaves _id unbound so SQLite assigns the next id; bind indexes run one above
        // the ordinals.
        if (entity.uid != null) stmt.bindLong(1, entity.uid);
        if (entity.message_id != null) stmt.bindLong(2, entity.message_id);
        if (entity.patient_id != null) stmt.bindString(3, entity.patient_id);
        if (entity.name != null) stmt.bindString(4, entity.name);
        if (entity.doctor_id != null) stmt.bindString(5, entity.doctor_id);
        if (entity.content != null) stmt.bindString(6, entity.content);
        if (entity.type != null) stmt.bindString(7, entity.type);
        // Bound unconditionally because the field is primitive and the column is NOT NULL; true
        // gives 1, false gives 0.
        stmt.bindLong(8, entity.isRead ? 1L : 0L);
        stmt.bindLong(9, entity.isConfirmable ? 1L : 0L);
        stmt.bindLong(10, entity.isConfirmed ? 1L : 0L);
        stmt.bindLong(11, entity.isDeleted ? 1L : 0L);
        if (entity.confirmText != null) stmt.bindString(12, entity.confirmText);
        if (entity.rawAttachments != null) stmt.bindString(13, entity.rawAttachments);
        // A date of new Date(2000) is stored as 2000.
        if (entity.date != null) stmt.bindLong(14, entity.date.getTime());
        if (entity.patientName != null) stmt.bindString(15, entity.patientName);
        if (entity.appointment_date != null) stmt.bindString(16, entity.appointment_date);
        // Skipped when null, leaving APPOINTMENT_ID as NULL.
        if (entity.appointment_id != null) stmt.bindLong(17, entity.appointment_id);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        // Routes the platform statement through the shared binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL _id instead of 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Needs a no-argument Message constructor; fields are set in place afterwards.
        Message entity = new Message();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Columns are read at offset plus ordinal, so offset places this Message's columns within
        // a wider joined row.
        entity.uid = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.message_id = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.patient_id = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.name = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.doctor_id = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.content = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.type = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        // No isNull check, as the column is NOT NULL; any nonzero value reads as true.
        entity.isRead = cursor.getShort(offset + 7) != 0;
        entity.isConfirmable = cursor.getShort(offset + 8) != 0;
        entity.isConfirmed = cursor.getShort(offset + 9) != 0;
        entity.isDeleted = cursor.getShort(offset + 10) != 0;
        entity.confirmText = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        entity.rawAttachments = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
        // Rebuilds the Date from the stored milliseconds, the reverse of getTime in bindValues.
        entity.date = cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13));
        entity.patientName = cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14);
        entity.appointment_date = cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15);
        // NULL stays null rather than becoming 0.
        entity.appointment_id = cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16);
    }

    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        // Puts the new row id into uid so later updates and deletes of this object find its row.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        // A null entity yields null; hasKey below would throw on one.
        return entity != null ? entity.uid : null;
    }

    @Override
    public boolean hasKey(Message entity) {
        // true once uid is set, by the caller or by updateKeyAfterInsert.
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Permits updates, which locate the row by uid.
        return true;
    }
}
