/*
 * Maps Setting entities, a type, key and value triple, to rows of the SETTING table for greenDAO's
 * AbstractDao, keyed by the Long id in "_id". The table DDL, the Properties ordinals, the
 * one-based bind positions and the cursor offsets all follow one column order: id, type, key,
 * value. Any change to the columns has to be made in all four places, since the code addresses
 * columns only by position.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.Setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SETTING".
 */
public class SettingDao extends AbstractDao<Setting, Long> {

    public static final String TABLENAME = "SETTING";

    /**
     * Properties of entity Setting. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag tie id to the "_id" column; the other ordinals give
         * TYPE, KEY and VALUE their positions 1 to 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
    }

    public SettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists an existing table is left as it is instead of making the statement
        // fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"KEY\" TEXT," + // 2: key
                "\"VALUE\" TEXT);"); // 3: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SETTING\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Clearing makes every null field below bind as NULL instead of keeping a value from an
        // earlier use of the statement.
        stmt.clearBindings();
        // Positions are ordinal + 1; a null id is left NULL so AUTOINCREMENT assigns one on
        // insert.
        if (entity.id != null) stmt.bindLong(1, entity.id);
        if (entity.type != null) stmt.bindString(2, entity.type);
        if (entity.key != null) stmt.bindString(3, entity.key);
        if (entity.value != null) stmt.bindString(4, entity.value);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Setting entity) {
        // Wraps the platform statement so that both overloads use the same binding code.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        Setting entity = new Setting();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // Columns are read from offset to offset + 3; isNull keeps a NULL id as null instead of
        // the 0 that getLong would give.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.type = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.key = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.value = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    @Override
    protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Stores the insert's row id, which equals "_id" for an INTEGER PRIMARY KEY, so the entity
        // can be updated or deleted afterwards.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(Setting entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(Setting entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
