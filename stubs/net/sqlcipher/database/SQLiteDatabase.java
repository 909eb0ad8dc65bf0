/*
 * Stand-in for SQLCipher's SQLiteDatabase: the real library ships only Android-native libraries,
 * which do not load on the JVM host. Every call is handed on to Android's own SQLiteDatabase; the
 * shipped database is plain SQLite, so only the empty password is taken.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static void loadLibs(Context context) {
        // Android's SQLite is already loaded by the host.
    }

    /**
     * Ignores password and factory, so any password opens the file; SQLCipher keys the database
     * with it.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
