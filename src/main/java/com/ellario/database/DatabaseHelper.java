/*
 * Creates the app's two SQLite tables, a call log and a record of contact backups, in one database
 * file whose schema version is AppConstant.DB_VERSION.
 */
package com.ellario.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellario.data.AppConstant;

/**
 * Opens the app's database. CallLogSQLiteReader and ContactBackUpSQLiteReader read columns by
 * position, so the column order below must stay as it is.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "eContacts.db";

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper opens the file on first use and calls onCreate or onUpgrade by
        // comparing the stored version with DB_VERSION; the null factory means default cursors are
        // used.
        super(context, DATABASE_NAME, null, AppConstant.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column 3 of CallLog is not read or written by CallLogSQLiteReader.
        db.execSQL("CREATE TABLE IF NOT EXISTS CallLog (id INTEGER PRIMARY KEY AUTOINCREMENT, callTime TEXT, "
                + "callType INTEGER, reserved TEXT, callDuration INTEGER, number TEXT, simType TEXT, rowID INTEGER, "
                + "contactName TEXT, countryCode TEXT)");
        // IF NOT EXISTS lets onUpgrade rerun both statements on an existing file without error, so
        // a column added to either statement reaches only freshly created tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS ContactBackUp (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                + "contactsCount INTEGER, dateTime TEXT, filePath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keeps existing rows; only creates a missing table.
        onCreate(db);
    }
}
