package com.weldeno.bikefinder.mobile.services.alarm;

import com.weldeno.bikefinder.mobile.alarm.Alarm;

/**
 * The listener for when an alarm is loaded
 */
public interface AlarmLoadListener {
    /**
     * The listener to fire when the alarm is loaded
     * @param alarm The loaded alarm
     */
    void onAlarmLoaded(Alarm alarm);
}
