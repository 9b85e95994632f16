/*
 * Maps NewsItem entities to rows of the NEWS_ITEM table for greenDAO's AbstractDao, keyed by the
 * Long uid in the "_id" column. createTable and dropTable manage the table, bindValues writes an
 * entity into an insert or update statement, and readEntity builds or refills an entity from a
 * cursor row. All of these rely on one column order, uid through date as in Properties, so a
 * column added or moved has to change in each of them together. The date is kept as an INTEGER of
 * epoch milliseconds and turned back into a Date on read.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.news.model.NewsItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "NEWS_ITEM".
 */
public class NewsItemDao extends AbstractDao<NewsItem, Long> {

    public static final String TABLENAME = "NEWS_ITEM";

    /**
     * Properties of entity NewsItem. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used by readEntity offsets and, plus one, by
         * bindValues positions; true marks uid as the primary key stored in "_id".
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
        public final static Property Author = new Property(5, String.class, "author", false, "AUTHOR");
        public final static Property Link = new Property(6, String.class, "link", false, "LINK");
        public final static Property Image = new Property(7, String.class, "image", false, "IMAGE");
        /**
         * Declared as Date, but the column is INTEGER: bindValues stores getTime() and readEntity
         * rebuilds the Date from that long.
         */
        public final static Property Date = new Property(8, Date.class, "date", false, "DATE");
    }

    public NewsItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here must match the Properties ordinals, since bindValues and
        // readEntity address columns only by position.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                "\"GUID\" TEXT," + // 1: guid
                "\"TITLE\" TEXT," + // 2: title
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"TEXT\" TEXT," + // 4: text
                "\"AUTHOR\" TEXT," + // 5: author
                "\"LINK\" TEXT," + // 6: link
                "\"IMAGE\" TEXT," + // 7: image
                "\"DATE\" INTEGER);"); // 8: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, SQLite raises an error when the table is missing.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS_ITEM\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NewsItem entity) {
        // Null fields are skipped below, so clearing first is what makes them NULL; otherwise a
        // reused statement would keep the previous entity's value at that position.
        stmt.clearBindings();
        // Bind positions are one-based, so position = ordinal + 1. A null uid stays NULL, which
        // lets AUTOINCREMENT pick the id on insert.
        if (entity.uid != null) stmt.bindLong(1, entity.uid);
        if (entity.guid != null) stmt.bindString(2, entity.guid);
        if (entity.title != null) stmt.bindString(3, entity.title);
        if (entity.description != null) stmt.bindString(4, entity.description);
        if (entity.text != null) stmt.bindString(5, entity.text);
        if (entity.author != null) stmt.bindString(6, entity.author);
        if (entity.link != null) stmt.bindString(7, entity.link);
        if (entity.image != null) stmt.bindString(8, entity.image);
        if (entity.date != null) stmt.bindLong(9, entity.date.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NewsItem entity) {
        // Wraps the platform statement so that both overloads share the single mapping above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // getLong returns 0 for NULL, so the isNull check is what keeps a missing key null rather
        // than 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public NewsItem readEntity(Cursor cursor, int offset) {
        NewsItem entity = new NewsItem();
        // Delegates to the refilling overload so that the column mapping exists only once.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NewsItem entity, int offset) {
        // offset is the cursor column of this entity's first field; with offset 0 uid is column 0
        // and date column 8, and a larger offset shifts all nine. Every field checks isNull so
        // NULL reads as null.
        entity.uid = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.guid = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.title = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.description = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.text = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.author = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.link = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        entity.image = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.date = cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(NewsItem entity, long rowId) {
        // Writes the new row id back into the entity, so later update or delete calls find its
        // row; for an INTEGER PRIMARY KEY the SQLite row id is the "_id" value.
        entity.uid = rowId;
        return rowId;
    }

    @Override
    public Long getKey(NewsItem entity) {
        return entity != null ? entity.uid : null;
    }

    @Override
    public boolean hasKey(NewsItem entity) {
        // Unlike getKey, this dereferences entity and so expects a non-null one.
        return entity.uid != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
