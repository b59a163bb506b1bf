/*
 * Reads every row of the ALARM table on a background thread and rebuilds an Alarm for each, in
 * ascending _id order. The whole list goes to the listener on the UI thread, and an empty table
 * yields an empty list rather than null.
 */
package com.weldeno.bikefinder.mobile.services.alarm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.alarm.AlarmDatabaseHelper;

/**
 * AsyncTask that will load all alarms found in the database
 */
public class AlarmListLoadTask extends AsyncTask<Void, Void, List<Alarm>> {
    private Context context;
    /**
     * These are the same columns the insert and update tasks write, plus the generated _id.
     */
    private String[] columns = {"_id", "HOUR", "MINUTE", "SECOND", "IS_ENABLED",
            "IS_REPEATING", "DAYS_REPEATING", "IS_SELECTED", "IS_TEMP"};
    private AlarmListListener listener;

    public AlarmListLoadTask(Context context, AlarmListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected List<Alarm> loadAll(Void... params) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Alarm> alarmList = new ArrayList<>();

        Cursor cursor = db.query("ALARM", columns, null, null, null, null, "_id ASC");

        // The cursor starts before the first row, so each pass calls moveToNext once and i counts
        // the rows read.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            Alarm alarm = new Alarm();
            alarm.setAlarmId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            alarm.setHour(cursor.getInt(cursor.getColumnIndexOrThrow("HOUR")));
            alarm.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("MINUTE")));
            alarm.setSecond(cursor.getInt(cursor.getColumnIndexOrThrow("SECOND")));
            // Flags come back as integers, and only 1 counts as true, matching the 1 or 0 the
            // booleans were stored as.
            alarm.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("IS_ENABLED")) == 1);
            alarm.setRepeating(cursor.getInt(cursor.getColumnIndexOrThrow("IS_REPEATING")) == 1);
            // The comma-joined days text is split back into an array, so "1,0,1" becomes three
            // strings and a stored "0,0,0,0,0,0,0" yields seven entries.
            alarm.setDaysRepeating(cursor.getString(cursor.getColumnIndexOrThrow("DAYS_REPEATING")).split(","));
            alarm.setSelected(cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1);
            alarm.setTemp(cursor.getInt(cursor.getColumnIndexOrThrow("IS_TEMP")) == 1);

            alarmList.add(alarm);
        }

        cursor.close();
        db.close();

        return alarmList;
    }

    protected void notifyListener(List<Alarm> alarmList) {
        listener.onAlarmsLoaded(alarmList);
    }

    @Override
    protected List<Alarm> doInBackground(Void... params) {
        return loadAll(params);
    }

    @Override
    protected void onPostExecute(List<Alarm> alarmList) {
        notifyListener(alarmList);
    }
}
