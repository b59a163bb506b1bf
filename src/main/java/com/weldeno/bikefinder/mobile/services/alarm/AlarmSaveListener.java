package com.weldeno.bikefinder.mobile.services.alarm;

import com.weldeno.bikefinder.mobile.alarm.Alarm;

/**
 * The listener for when an alarm is saved
 */
public interface AlarmSaveListener {
    /**
     * The listener to fire when the alarm is saved in database
     * @param alarm The alarm that finished saving
     */
    void onAlarmSaved(Alarm alarm);
}
