/*
 * Creates and migrates the SQLite database that holds alarms, at schema version 4. onCreate builds
 * the ALARM table and seeds one alarm at 8:00, which is disabled but repeating. An upgrade from 3
 * to 4 adds the SECOND and IS_TEMP columns in place and keeps existing rows. Every other upgrade,
 * and any downgrade, drops the table and rebuilds it, so stored alarms are lost.
 */
package com.weldeno.bikefinder.mobile.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDatabaseHelper extends SQLiteOpenHelper {
    public AlarmDatabaseHelper(Context context) {
        // onUpgrade and onDowngrade compare against this 4. Raising it without a matching branch
        // there sends existing users through drop-and-recreate.
        super(context, "Bikefinder.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are INTEGER 0/1 and the repeat days are one TEXT value of comma-separated 0/1
        // flags, as in the seed below.
        db.execSQL("CREATE TABLE ALARM (" +
                "_id INTEGER PRIMARY KEY," +
                "HOUR INTEGER NOT NULL," +
                "MINUTE INTEGER NOT NULL," +
                "SECOND INTEGER DEFAULT 0," +
                "IS_ENABLED INTEGER DEFAULT 0," +
                "IS_REPEATING INTEGER DEFAULT 0," +
                "IS_SELECTED INTEGER DEFAULT 0," +
                "IS_TEMP INTEGER DEFAULT 0," +
                "DAYS_REPEATING TEXT" +
                ");"
        );

        // insert initial alarm

        ContentValues insertValues = new ContentValues();
        insertValues.put("HOUR", 8);
        insertValues.put("MINUTE", 0);
        insertValues.put("IS_ENABLED", 0);
        insertValues.put("IS_REPEATING", 1);
        // Seven comma-separated flags with the first and last off.
        insertValues.put("DAYS_REPEATING", "0,1,1,1,1,1,0");
        insertValues.put("IS_SELECTED", 0);
        // SECOND and IS_TEMP are not put, so they take their default of 0; _id is assigned by
        // SQLite as the integer primary key.
        db.insert("ALARM", null, insertValues);
    }

    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ALARM");
        onCreate(db);
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact 3-to-4 step is migrated in place; for example 2-to-4 falls to the else
        // branch and loses all rows.
        if (oldVersion == 3 && newVersion == 4) {
            db.execSQL("ALTER TABLE ALARM ADD COLUMN SECOND INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ALARM ADD COLUMN IS_TEMP INTEGER DEFAULT 0");
        }
        else {
            db.execSQL("DROP TABLE IF EXISTS ALARM");
            onCreate(db);
        }
    }

}
