/*
 * Keeps a static map from database name to opener and creates the database file from the asset on
 * first use. Each opener hands out one lazily opened read-only handle. getInstance is synchronized
 * on the class and getDatabase on the opener, so concurrent first calls copy and open only once.
 */
package com.study.adapter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;

/**
 * Opens a database that ships in the assets: one opener per database name and application. The
 * asset is copied to the app's database path once and opened read-only through SQLCipher; the
 * shipped file is plain SQLite, hence the empty password.
 */
public class DatabaseOpener {

    private static final Map<String, DatabaseOpener> instances = new HashMap<String, DatabaseOpener>();

    private final Context context;
    private final String name;
    private SQLiteDatabase database;

    private DatabaseOpener(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public static synchronized DatabaseOpener getInstance(Context context, String name) {
        DatabaseOpener opener = instances.get(name);
        // A new opener replaces the cached one when the application context differs; the replaced
        // opener's database is not closed here.
        if (opener == null || opener.context != context.getApplicationContext()) {
            opener = new DatabaseOpener(context.getApplicationContext(), name);
            instances.put(name, opener);
        }
        return opener;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            File file = context.getDatabasePath(name);
            // An existing file is never copied again, so a changed asset only takes effect once
            // the file on disk is removed.
            if (!file.exists()) {
                copyAsset(file);
            }
            database = SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    /**
     * Missing parent folders are created first; an IOException from opening, copying or closing
     * becomes a RuntimeException naming the database.
     */
    private void copyAsset(File file) {
        file.getParentFile().mkdirs();
        try {
            InputStream input = context.getAssets().open(name);
            OutputStream output = new FileOutputStream(file);
            IOUtils.copy(input, output);
            output.close();
            input.close();
        } catch (IOException e) {
            throw new RuntimeException("Cannot copy " + name, e);
        }
    }
}
