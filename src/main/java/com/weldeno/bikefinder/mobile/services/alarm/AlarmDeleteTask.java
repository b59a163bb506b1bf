/*
 * Removes one alarm row from the ALARM table on a background thread, matched by the alarm's id;
 * nothing is returned and no listener is told.
 */
package com.weldeno.bikefinder.mobile.services.alarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.alarm.AlarmDatabaseHelper;

/**
 * AsyncTask used to delete an alarm
 */
public class AlarmDeleteTask extends AsyncTask<Alarm, Void, Void> {
    private Context context;

    public AlarmDeleteTask(Context context) {
        this.context = context;
    }

    /**
     * Only params[0] is used. Its id is bound through "?", and an id with no matching row deletes
     * nothing.
     */
    protected Void deleteAlarm(Alarm... params) {
        Alarm alarm = params[0];

        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.delete("ALARM", "_id = ?", new String[] {String.valueOf(alarm.getAlarmId())});
        db.close();
        return null;
    }

    @Override
    protected Void doInBackground(Alarm... alarms) {
        return deleteAlarm(alarms);
    }
}
