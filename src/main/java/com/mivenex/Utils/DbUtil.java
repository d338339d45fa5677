/*
 * Key/value store backed by a SQLite helper whose file, app.db, sits under the path built from the
 * distribution name. One shared instance is created on the first getInstance call, using the
 * application context. Every accessor calls init first, which opens the database once and tries
 * again on later calls if opening failed, so reads return "" and writes are dropped while the
 * database cannot be opened.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

public class DbUtil {
    private static DbUtil instance;

    public boolean mInit = false;

    Context   _context;

    private MyDatabaseHelper db;

    public DbUtil(Context context) {
        _context = context;
        init();
    }

    public static DbUtil getInstance() {
        if (instance == null) {
            instance = new DbUtil(MyApplication.getInstance());
        }

        return instance;
    }

    public boolean init() {
        if (db != null) return true;

        try {
            String dbName = UtilsFile.getPath(Distribute.distribute()) + "/app.db";

            db = new MyDatabaseHelper(_context, dbName, null, 1);

            // Opening the database here makes a SQLiteCantOpenDatabaseException surface inside the
            // try, where it leaves db null.
            db.getWritableDatabase();

            if(!mInit) {
                mInit = true;
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            db = null;
        }

        return db != null;
    }

    public String getString(String key) {
        if (!init()) return "";

        return db.getValue(key, "");
    }

    public String getString(String key, String def) {
        // When the database is unavailable this returns "", not def.
        if (!init()) return "";

        return db.getValue(key, def);
    }

    public void setString(String key, String value) {
        if (!init()) return;

        db.setValue(key, value);
    }

    public void clear() {
    }

    public String getPattern() {
        if (!init()) return "";

        return db.getValue("sys.app.pattern");
    }

    public void setPattern(String value) {
        if (!init()) return;

        db.setValue("sys.app.pattern", value);
    }
}
