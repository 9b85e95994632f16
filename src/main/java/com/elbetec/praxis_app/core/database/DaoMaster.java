/*
 * Ties the seven DAO classes of this package to one schema version and gives the database its
 * create and upgrade hooks. The constructor registers each DAO class so the base master keeps one
 * config per DAO in daoConfigMap, and both newSession overloads hand that map to a new DaoSession,
 * which clones it. OpenHelper builds all tables on a fresh database and, when the stored version
 * is older, drops and rebuilds them, so their rows are lost.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the master and the open helper; raising it makes the helper run onUpgrade on
     * existing databases, which wipes each table listed below.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // onCreate passes ifNotExists false, so this run fails if one of these tables already
        // exists.
        ChatDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        SettingDao.createTable(db, ifNotExists);
        NewsItemDao.createTable(db, ifNotExists);
        CryptoKeyBundleDao.createTable(db, ifNotExists);
        LogbookDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // onUpgrade passes ifExists true, so a table that the stored schema never had does not
        // stop the drop of the rest.
        ChatDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        SettingDao.dropTable(db, ifExists);
        NewsItemDao.dropTable(db, ifExists);
        CryptoKeyBundleDao.dropTable(db, ifExists);
        LogbookDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
    }

    /**
     * The configs registered here are shared by every session this master creates; DaoSession
     * clones them before use.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(SettingDao.class);
        registerDaoClass(NewsItemDao.class);
        registerDaoClass(CryptoKeyBundleDao.class);
        registerDaoClass(LogbookDao.class);
        registerDaoClass(EventDao.class);
    }

    public DaoSession newSession() {
        // Session scope keeps one object per key for the life of the session, so loading the same
        // row twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * IdentityScopeType.None gives a new object on each load instead of a cached one.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open; an older schema is dropped and created anew.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // The drop must come first, because onCreate then creates tables with ifNotExists
            // false and would fail on tables still present.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
