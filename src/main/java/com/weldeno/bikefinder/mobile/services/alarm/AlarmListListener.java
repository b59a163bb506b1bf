package com.weldeno.bikefinder.mobile.services.alarm;

import java.util.List;

import com.weldeno.bikefinder.mobile.alarm.Alarm;

/**
 * The listener for when the alarm list is loaded
 */
public interface AlarmListListener {
    /**
     * The listener to fire when all alarms are loaded
     * @param alarmList The loaded alarm list
     */
    void onAlarmsLoaded(List<Alarm> alarmList);
}
