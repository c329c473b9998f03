/*
 * Opens the app's SQLite database. On first use it creates the schema from the adapter's create
 * statement. On a version change it drops the PRINTERS table and then runs that same statement
 * again.
 */
package com.galvaria.android.pos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    public DataBaseHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LoginDatabaseAdapter.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The printers table is rebuilt for a new schema version
        db.execSQL("DROP TABLE IF EXISTS PRINTERS");
        // Reusing onCreate gives a new and an upgraded database the same create statement.
        onCreate(db);
    }
}
