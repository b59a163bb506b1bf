/*
 * Rewrites every stored field of an existing alarm on a background thread, matching the row by the
 * alarm's id, with no result or listener callback.
 */
package com.weldeno.bikefinder.mobile.services.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.alarm.AlarmDatabaseHelper;

/**
 * AsyncTask to update an alarm in the database
 */
public class AlarmUpdateTask extends AsyncTask<Alarm, Void, Void> {
    private Context context;
    public AlarmUpdateTask(Context context) {
        this.context = context;
    }

    protected Void updateAlarm(Alarm... params) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Alarm alarm = params[0];

        // Days are joined with commas the same way as on insert, for example ["0","1"] becomes
        // "0,1". The list is read without a null check, so it must be set before this task runs.
        StringBuilder sb = new StringBuilder();
        for (String day : alarm.getDaysRepeating()) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(day);
        }

        ContentValues cv = new ContentValues();
        cv.put("HOUR", alarm.getHour());
        cv.put("MINUTE", alarm.getMinute());
        cv.put("SECOND", alarm.getSecond());
        cv.put("IS_ENABLED", alarm.isEnabled());
        cv.put("IS_REPEATING", alarm.isRepeating());
        cv.put("DAYS_REPEATING", sb.toString());
        cv.put("IS_SELECTED", alarm.isSelected());
        cv.put("IS_TEMP", alarm.isTemp());

        // The id is bound through "?". If no row has that id, update changes nothing.
        db.update("ALARM", cv, "_id = ?", new String[] {String.valueOf(alarm.getAlarmId())});
        db.close();

        return null;
    }

    @Override
    protected Void doInBackground(Alarm... alarms) {
        return updateAlarm(alarms);
    }
}
