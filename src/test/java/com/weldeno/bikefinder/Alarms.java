/*
 * Gives the alarm tests shared helpers over the app's real storage and the shadowed AlarmManager.
 * Alarms are built here, stored and loaded through the app's own AsyncTasks, and each call waits
 * on the main looper until the task's callback has run. Scheduled alarms are found by the alarm_id
 * extra of their PendingIntent. trigger() reports a trigger time floored to the second, and next()
 * computes the time a user would expect, so the tests can compare the two directly.
 */
package com.weldeno.bikefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmInsertTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmListLoadTask;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Alarm helpers: the app's own storage tasks, AlarmManager's trigger times, expected times. */
final class Alarms {
    /**
     * Seven flags indexed by Calendar.DAY_OF_WEEK minus one, Sunday first, so WEEKDAYS sets Monday
     * to Friday.
     */
    static final String WEEKDAYS = "0,1,1,1,1,1,0";
    static final String NONE = "0,0,0,0,0,0,0";

    static AlarmManager manager() {
        return (AlarmManager) Apps.context().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * With id 0, the storage task gives the alarm its own id; store() returns the saved copy
     * carrying it.
     */
    static Alarm alarm(long id, int hour, int minute, boolean enabled, boolean repeating, String days) {
        Alarm alarm = new Alarm();
        alarm.setAlarmId(id);
        alarm.setHour(hour);
        alarm.setMinute(minute);
        alarm.setEnabled(enabled);
        alarm.setRepeating(repeating);
        alarm.setDaysRepeating(days.split(","));
        return alarm;
    }

    /** An enabled temporary alarm firing the given seconds after it is scheduled. */
    static Alarm temp(long id, int seconds) {
        Alarm alarm = alarm(id, 0, 0, true, false, NONE);
        alarm.setTemp(true);
        alarm.setSecond(seconds);
        return alarm;
    }

    /** The days string with only the given day (Calendar's DAY_OF_WEEK) set. */
    static String only(int day) {
        String[] days = NONE.split(",");
        // only(Calendar.MONDAY), where Monday is 2, sets index 1 and gives "0,1,0,0,0,0,0".
        days[day - 1] = "1";
        return String.join(",", days);
    }

    /** Every stored field of the alarm, e.g. "6:45:00 enabled repeating 1,0,0,0,0,0,1". */
    static String show(Alarm alarm) {
        return String.format("%d:%02d:%02d", alarm.getHour(), alarm.getMinute(), alarm.getSecond())
                + (alarm.isEnabled() ? " enabled" : "") + (alarm.isRepeating() ? " repeating" : "")
                + (alarm.isSelected() ? " selected" : "") + (alarm.isTemp() ? " temp" : "")
                + " " + String.join(",", alarm.getDaysRepeating());
    }

    /** Stores the alarm through AlarmInsertTask, without scheduling it. */
    static Alarm store(Alarm alarm) {
        // The insert finishes through its callback on the main thread, so this waits until the
        // saved alarm has been added.
        List<Alarm> saved = new ArrayList<>();
        new AlarmInsertTask(Apps.context(), saved::add).execute(alarm);
        Apps.waitUntil(() -> !saved.isEmpty());
        return saved.get(0);
    }

    /** The stored alarms, loaded through AlarmListLoadTask (it runs after every task queued before). */
    static List<Alarm> stored() {
        List<List<Alarm>> loaded = new ArrayList<>();
        // The list load queues behind earlier tasks, so the result includes every insert, update
        // and delete already started.
        new AlarmListLoadTask(Apps.context(), loaded::add).execute();
        Apps.waitUntil(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    /**
     * Loads the whole list again on each call, so a polled condition sees new temporary alarms.
     */
    static List<Alarm> temps() {
        return stored().stream().filter(Alarm::isTemp).collect(Collectors.toList());
    }

    static Alarm stored(long id) {
        return stored().stream().filter(alarm -> alarm.getAlarmId() == id).findFirst().orElse(null);
    }

    /** The alarm's trigger time in AlarmManager to the second, or 0 when it is not scheduled. */
    static long trigger(long id) {
        ScheduledAlarm scheduled = scheduled(id);
        // Floors to whole seconds, e.g. 12_345 ms becomes 12_000, so that times carrying
        // milliseconds compare with next(), which has none.
        return scheduled == null ? 0 : Math.floorDiv(scheduled.triggerAtTime, 1000) * 1000;
    }

    /** AlarmManager fires the alarm's scheduled PendingIntent. */
    static void ring(long id) {
        shadowOf(manager()).fireAlarm(scheduled(id));
    }

    private static ScheduledAlarm scheduled(long id) {
        // Matches on the alarm_id extra of the saved intent and takes the first scheduled alarm
        // with that id.
        return shadowOf(manager()).getScheduledAlarms().stream().filter(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getLongExtra("alarm_id", 0) == id).findFirst().orElse(null);
    }

    /** The next time a user expects: hour:minute after now, on one of the days (Calendar's
     * DAY_OF_WEEK; none given: any day). */
    static long next(int hour, int minute, Integer... days) {
        Calendar calendar = Calendar.getInstance();
        // Now is kept before the fields change, so a time equal to now counts as passed.
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Moves one day forward while the time is not after now or falls on a day that is not
        // listed. At Wednesday 9:00, next(8, 0, 2, 3, 4, 5, 6) skips Wednesday 8:00 and stops at
        // Thursday (5) 8:00.
        while (calendar.getTimeInMillis() <= now || days.length > 0
                && !Arrays.asList(days).contains(calendar.get(Calendar.DAY_OF_WEEK))) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
