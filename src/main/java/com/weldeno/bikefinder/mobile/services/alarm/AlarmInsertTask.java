/*
 * Writes a new alarm into the ALARM table on a background thread and stores the generated row id
 * back on the same Alarm object. onPostExecute then hands that object to the listener on the UI
 * thread.
 */
package com.weldeno.bikefinder.mobile.services.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.alarm.AlarmDatabaseHelper;

/**
 * AsyncTask to insert a new alarm into the database
 */
public class AlarmInsertTask extends AsyncTask<Alarm, Void, Alarm> {
    private Context context;
    private AlarmSaveListener listener;
    public AlarmInsertTask(Context context, AlarmSaveListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected Alarm insertAlarm(Alarm... params) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Alarm alarm = params[0];

        // Days are joined with commas, so ["1","0","1"] becomes "1,0,1". A null list is stored as
        // seven zeros, which keeps the column non-null for the split done when alarms are loaded.
        String daysRepeating;
        if (alarm.getDaysRepeating() != null) {
            StringBuilder sb = new StringBuilder();
            for (String day : alarm.getDaysRepeating()) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(day);
            }
            daysRepeating = sb.toString();
        } else {
            daysRepeating = "0,0,0,0,0,0,0"; //String presentation of a boolean for each day of the week
        }

        ContentValues cv = new ContentValues();
        cv.put("HOUR", alarm.getHour());
        cv.put("MINUTE", alarm.getMinute());
        cv.put("SECOND", alarm.getSecond());
        // Booleans are stored as 1 or 0, which is what the loading tasks compare against.
        cv.put("IS_ENABLED", alarm.isEnabled());
        cv.put("IS_REPEATING", alarm.isRepeating());
        cv.put("DAYS_REPEATING", daysRepeating);
        cv.put("IS_SELECTED", alarm.isSelected());
        cv.put("IS_TEMP", alarm.isTemp());

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is set on
        // the alarm in either case.
        long id = db.insert("ALARM", null, cv);
        alarm.setAlarmId(id);
        db.close();
        return alarm;
    }

    protected void notifyListener(Alarm alarm) {
        listener.onAlarmSaved(alarm);
    }

    @Override
    protected Alarm doInBackground(Alarm... alarms) {
        return insertAlarm(alarms);
    }

    @Override
    protected void onPostExecute(Alarm alarm) {
        notifyListener(alarm);
    }
}
