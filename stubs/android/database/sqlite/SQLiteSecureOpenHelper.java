/*
 * Stand-in for the device's encrypted SQLite helper. It hands on to SQLiteOpenHelper; the key is
 * not used, so the database is a plain one.
 */
package android.database.sqlite;

import android.content.Context;

public abstract class SQLiteSecureOpenHelper extends SQLiteOpenHelper {
    public SQLiteSecureOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SQLiteDatabase getWritableDatabase(byte[] key) {
        return getWritableDatabase();
    }
}
