/*
 * Maps CryptoKeyBundle objects to rows of the "CRYPTO_KEY_BUNDLE" table for greenDAO. As in the
 * chat table, the Properties ordinal, createTable column, bind position (ordinal + 1) and cursor
 * offset (offset + ordinal) follow one order. The key id is the "_id" column. The two key strings
 * and the user type may be NULL, the two pk ids may not, and the date is stored as epoch
 * milliseconds.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "CRYPTO_KEY_BUNDLE".
 */
public class CryptoKeyBundleDao extends AbstractDao<CryptoKeyBundle, Long> {

    public static final String TABLENAME = "CRYPTO_KEY_BUNDLE";

    /**
     * Properties of entity CryptoKeyBundle. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EncryptedKey = new Property(1, String.class, "encryptedKey", false, "ENCRYPTED_KEY");
        public final static Property EncryptedPartnerKey = new Property(2, String.class, "encryptedPartnerKey", false, "ENCRYPTED_PARTNER_KEY");
        /**
         * My_pk_id and Partner_pk_id are primitive longs, so their columns are NOT NULL and are
         * bound for every row.
         */
        public final static Property My_pk_id = new Property(3, long.class, "my_pk_id", false, "MY_PK_ID");
        public final static Property Partner_pk_id = new Property(4, long.class, "partner_pk_id", false, "PARTNER_PK_ID");
        public final static Property UserType = new Property(5, String.class, "userType", false, "USER_TYPE");
        public final static Property Date = new Property(6, Date.class, "date", false, "DATE");
    }

    public CryptoKeyBundleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The "_id" key has no AUTOINCREMENT. A bundle given an id keeps it, one without gets the
        // next row id, and SQLite may reuse the id of a deleted highest row.
        db.execSQL("CREATE TABLE " + constraint + "\"CRYPTO_KEY_BUNDLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENCRYPTED_KEY\" TEXT," + // 1: encryptedKey
                "\"ENCRYPTED_PARTNER_KEY\" TEXT," + // 2: encryptedPartnerKey
                "\"MY_PK_ID\" INTEGER NOT NULL ," + // 3: my_pk_id
                "\"PARTNER_PK_ID\" INTEGER NOT NULL ," + // 4: partner_pk_id
                "\"USER_TYPE\" TEXT," + // 5: userType
                "\"DATE\" INTEGER);"); // 6: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CRYPTO_KEY_BUNDLE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CryptoKeyBundle entity) {
        // Clearing first keeps a reused statement from carrying a previous bundle's values into
        // the columns left unbound below, which are then written as NULL.
        stmt.clearBindings();
        // A null id lets SQLite assign the row id on insert.
        if (entity.id != null) stmt.bindLong(1, entity.id);
        if (entity.encryptedKey != null) stmt.bindString(2, entity.encryptedKey);
        if (entity.encryptedPartnerKey != null) stmt.bindString(3, entity.encryptedPartnerKey);
        stmt.bindLong(4, entity.my_pk_id);
        stmt.bindLong(5, entity.partner_pk_id);
        if (entity.userType != null) stmt.bindString(6, entity.userType);
        // Date.getTime(), in milliseconds since 1970 UTC.
        if (entity.date != null) stmt.bindLong(7, entity.date.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CryptoKeyBundle entity) {
        // Wraps the platform statement so there is one binding order.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public CryptoKeyBundle readEntity(Cursor cursor, int offset) {
        CryptoKeyBundle entity = new CryptoKeyBundle();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CryptoKeyBundle entity, int offset) {
        // Reads columns offset to offset + 6; NULL text and date columns become null.
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.encryptedKey = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.encryptedPartnerKey = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.my_pk_id = cursor.getLong(offset + 3);
        entity.partner_pk_id = cursor.getLong(offset + 4);
        entity.userType = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.date = cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(CryptoKeyBundle entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so hasKey is true from then on.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(CryptoKeyBundle entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(CryptoKeyBundle entity) {
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // As with the chat DAO, this lets greenDAO write the row id back after insert.
        return true;
    }
}
