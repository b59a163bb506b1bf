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
 * AsyncTask to load an alarm from the database
 */
public class AlarmLoadTask extends AsyncTask<Long, Void, Alarm> {
    private Context context;
    private String[] columns = {"_id", "HOUR", "MINUTE", "SECOND", "IS_ENABLED",
            "IS_REPEATING", "DAYS_REPEATING", "IS_SELECTED", "IS_TEMP"};
    private AlarmLoadListener listener;

    public AlarmLoadTask(Context context, AlarmLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs on the background thread and loads the row whose _id equals params[0]. The id is bound
     * through "?" rather than concatenated into the query. Only the first id is used. Returns null
     * when no row has that id, for example after the alarm was deleted.
     */
    protected Alarm query(Long... params) {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Alarm> alarmList = new ArrayList<>();
        String args[] = {String.valueOf(params[0])};

        Cursor cursor = db.query("ALARM", columns,
                "_id = ?", args, null, null, "_id ASC");

        for (int i = 0; i < cursor.getCount(); i++) {
            // A new cursor starts before the first row, so it must advance before any read.
            cursor.moveToNext();
            Alarm alarm = new Alarm();
            alarm.setAlarmId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            alarm.setHour(cursor.getInt(cursor.getColumnIndexOrThrow("HOUR")));
            alarm.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("MINUTE")));
            alarm.setSecond(cursor.getInt(cursor.getColumnIndexOrThrow("SECOND")));
            // Flags are stored as integers, and only exactly 1 reads as true.
            alarm.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("IS_ENABLED")) == 1);
            alarm.setRepeating(cursor.getInt(cursor.getColumnIndexOrThrow("IS_REPEATING")) == 1);
            // DAYS_REPEATING holds the comma-joined form written by the insert and update tasks,
            // and split(",") reverses it.
            alarm.setDaysRepeating(cursor.getString(cursor.getColumnIndexOrThrow("DAYS_REPEATING")).split(","));
            alarm.setSelected(cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1);
            alarm.setTemp(cursor.getInt(cursor.getColumnIndexOrThrow("IS_TEMP")) == 1);

            alarmList.add(alarm);
        }

        cursor.close();
        db.close();

        return alarmList.isEmpty() ? null : alarmList.get(0);
    }

    protected void notifyListener(Alarm alarm) {
        listener.onAlarmLoaded(alarm);
    }

    @Override
    protected Alarm doInBackground(Long... params) {
        return query(params);
    }

    /** The listener is told only of an alarm that was found. */
    @Override
    protected void onPostExecute(Alarm alarm) {
        if (alarm != null) {
            notifyListener(alarm);
        }
    }
}
