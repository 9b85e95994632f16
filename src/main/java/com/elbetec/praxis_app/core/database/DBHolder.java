package com.elbetec.praxis_app.core.database;

import com.elbetec.praxis_app.MyApplication;

/**
 * Opens the app's SQLite database on first use and holds its default greenDAO session.
 */
public class DBHolder {
    private static DBHolder instance;
    private final DaoSession defSession;

    private DBHolder() {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(MyApplication.getAppContext(), "praxis-db");
        defSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /**
     * Synchronized so that two threads making the first call at once still open the database only
     * once. All later callers share the one session.
     */
    public static synchronized DBHolder getInstance() {
        if (instance == null) {
            instance = new DBHolder();
        }
        return instance;
    }

    public DaoSession getDefSession() {
        return defSession;
    }
}
