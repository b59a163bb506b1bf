/*
 * Schedules bike-availability alarms with AlarmManager and reacts when they fire, after boot, or
 * when a notification is dismissed. onReceive stores the Context in a field that every instance
 * method later reads. It then starts an async task whose listener is this receiver: after boot,
 * all alarms are reloaded into onAlarmsLoaded, which re-arms them, and a fired alarm arrives in
 * onAlarmLoaded. That method disables, deletes or re-arms the alarm, may insert a temporary
 * follow-up alarm, and starts a NotificationTask whose location result and errors also come back
 * here. A preference flag records whether the temporary follow-ups were cancelled.
 */
package com.weldeno.bikefinder.mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.preferences.PreferenceMigrator;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmDeleteTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmInsertTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmListListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmListLoadTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmLoadListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmLoadTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmSaveListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmUpdateTask;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver implements AlarmLoadListener,
	AlarmListListener, AlarmSaveListener, LocationRequester.LocationCallback {
	
	/**
	 * Action set on every alarm PendingIntent; onReceive compares against it to tell a fired alarm
	 * apart from boot and dismiss broadcasts.
	 */
	private static String notifyAction = "com.weldeno.intent.action.NOTIFY_BIKES";
	/**
	 * Key of the boolean preference that, while true, stops onAlarmLoaded from inserting another
	 * temporary auto-update alarm; it is public static, so it can be reached outside this class.
	 */
	public static String cancelledTempPref = "pref_cancelledTemp";
	
	/**
	 * Assigned at the start of each onReceive; the preference helpers, listener callbacks and
	 * fetch all read it, so none of them work before a broadcast has arrived.
	 */
	private Context context;
	
	/**
	 * Enabled alarms are armed for their next trigger time. For a disabled alarm, or a repeating
	 * one with no day selected (no trigger time), the same PendingIntent is cancelled both locally
	 * and in AlarmManager, so it cannot fire later.
	 */
	private static void scheduleAlarm(Context context, Alarm alarm) {
		PendingIntent alarmIntent = createAlarmIntent(context, alarm);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A value of -1 means a repeating alarm with no selected day, so it goes to the cancel
		// branch.
		long triggerTime = nextTriggerTime(alarm);
		if (alarm.isEnabled() && triggerTime != -1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Allow the alarm to fire while the device is idle on API 23 and higher
				manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						triggerTime, alarmIntent);
			} else {
				manager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
			}
		} else {
			alarmIntent.cancel();
			manager.cancel(alarmIntent);
		}
	}
	
	/**
	 * Enabled alarms are cancelled first, then each alarm is armed or cancelled again through
	 * scheduleAlarm.
	 */
	public static void scheduleAll(Context context, List<Alarm> alarms) {
		cancelAlarms(context, alarms);
	    for (Alarm alarm : alarms) {
			scheduleAlarm(context, alarm);
		}
	}
	
	/**
	 * commit writes synchronously, so the flag is stored before the receiver returns.
	 */
	private void setCancelledTemp(boolean cancelledTemp) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(cancelledTempPref, cancelledTemp).commit();
	}
	
	private boolean isCancelledTemp() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getBoolean(cancelledTempPref, false);
	}
	
	/**
	 * The alarm id is both the request code and the extra, so each alarm gets its own
	 * PendingIntent, and rebuilding it for the same alarm yields a matching one, which is what
	 * lets cancel find the armed intent.
	 */
	private static PendingIntent createAlarmIntent(Context context, Alarm alarm) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(notifyAction);
		intent.putExtra("alarm_id", alarm.getAlarmId());
		return PendingIntent.getBroadcast(context, alarm.getAlarmId().intValue(),
				intent, 0);
	}
	
	/**
	 * This receiver is the location callback, so a no_location result leads to a LocationRequester
	 * whose fix comes back through onLocation and triggers another fetch. With no connected
	 * network the task runs offline and ends in the error notification.
	 */
	private void fetchNearbyBikes() {
		NotificationTask task = new NotificationTask(context, this, true);
		ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        task.setOffline(activeNetwork == null || !activeNetwork.isConnected());
        task.execute();
	}
	
	/**
	 * Only enabled alarms are cancelled here; disabled ones are cancelled by the else branch of
	 * scheduleAlarm.
	 */
	private static void cancelAlarms(Context context, List<Alarm> alarms) {
		for (Alarm alarm : alarms) {
			if (alarm.isEnabled()) {
				PendingIntent alarmIntent = createAlarmIntent(context, alarm);
				AlarmManager manager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmIntent.cancel();
				manager.cancel(alarmIntent);
			}
		}
	}
	
	/**
	 * Turns a blank Alarm into a temporary one due autoUpdateInterval seconds from now (10 when
	 * unset). For temp alarms nextTriggerTime adds the second field to the current time, so hour
	 * and minute are zeroed and play no part.
	 */
	private Alarm applyAutoUpdate(Alarm alarm) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    int autoUpdateInterval = prefs.getInt("pref_autoUpdateInterval", 10);
	    alarm.setEnabled(true);
        alarm.setTemp(true);
        alarm.setHour(0);
        alarm.setMinute(0);
        alarm.setSecond(autoUpdateInterval);
        return alarm;
	}
	
	/**
	 * Returns epoch millis of the next firing, or -1 for a repeating alarm with no selected day.
	 * Example for a one-time alarm at 08:30:00 checked at 09:00: that time today has passed, so a
	 * day is added and it fires tomorrow at 08:30.
	 */
	private static long nextTriggerTime(Alarm alarm) {
	    Calendar calendar = Calendar.getInstance();
	    // Weeks start on Sunday here, whatever the locale, so DAY_OF_WEEK 1 to 7 stay in one week
	    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        long triggerTime;
        if (alarm.isTemp()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // For temp alarms, use the second field as the number of seconds to offset current time
            calendar.add(Calendar.SECOND, alarm.getSecond());
            triggerTime = calendar.getTimeInMillis();
        } else {
        	calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            calendar.set(Calendar.SECOND, alarm.getSecond());
            // Current time of day
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            int second = Calendar.getInstance().get(Calendar.SECOND);
            // Day index i runs from Sunday as 1 to Saturday as 7 and maps to isDay(i - 1).
            // Example: on Wednesday (4) at 10:00, with an alarm at 09:00 on Monday and Wednesday,
            // the first loop skips Monday (before today) and Wednesday (hour passed), and the
            // second loop picks Monday and adds a week.
            if (alarm.isRepeating()) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                // Check for future days first
                for (int i = 1; i <= 7; i++) {
                    if (!alarm.isDay(i - 1)) {
                        continue;
                    }
                    // Today counts only while the alarm's hour and minute are still ahead of now.
                    if (i >= day) {
                        if (i == day && alarm.getHour() < hour) {
                            continue;
                        }
                        if (i == day && alarm.getHour() == hour &&
                                alarm.getMinute() <= minute) {
                            continue;
                        }
                        // DAY_OF_WEEK moves within the Sunday-started week fixed above, so a day
                        // at or after today stays in the future.
                        calendar.set(Calendar.DAY_OF_WEEK, i);
                        return calendar.getTimeInMillis();
                    }
                }
                // Check for days this week in the past, add a week
                for (int i = 1; i <= 7; i++) {
                    if (!alarm.isDay(i - 1)) {
                        continue;
                    }
                    if (i <= day) {
                        calendar.set(Calendar.DAY_OF_WEEK, i);
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        return calendar.getTimeInMillis();
                    }
                }
                return -1;
            } else {
                // Alarm should go off today
                if (hour < alarm.getHour() ||
                        (hour == alarm.getHour() && minute < alarm.getMinute()) ||
                        (hour == alarm.getHour() && minute == alarm.getMinute() && second < alarm.getSecond())) {
	                triggerTime = calendar.getTimeInMillis();
	            } else {
	                // Alarm should go off tomorrow
	                calendar.add(Calendar.DAY_OF_MONTH, 1);
	                triggerTime = calendar.getTimeInMillis();
	            }
	        }
        }
        return triggerTime;
	}

	@Override
	public void onLocation(Location location) {
		// Found the device location, don't wait anymore!
		fetchNearbyBikes();
	}
	
	@Override
	public void onAlarmSaved(Alarm alarm) {
		// Reload all of the alarms so they can be rescheduled
		(new AlarmListLoadTask(context, this)).execute();
	}

	@Override
	public void onAlarmsLoaded(List<Alarm> alarms) {
		// Reached after boot and after every save, so all stored alarms are re-armed together.
		scheduleAll(context, alarms);
	}

	@Override
	public void onAlarmLoaded(Alarm alarm) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // See if the device is eligible for auto update notifications
	    String autoUpdatePref = prefs.getString("pref_autoUpdateNotifications", "0");
	    // A value of "2" allows any connected network and "1" only Wi-Fi; anything else, including
	    // the default "0", turns auto update off.
	    boolean autoUpdate = activeNetwork != null && activeNetwork.isConnected() &&
	            (autoUpdatePref.equals("2") ||
	            (autoUpdatePref.equals("1") && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
	    boolean shouldNotify = false;
		
		// A regular alarm clears the cancelled flag, so temporary follow-ups may start again, and
		// it always notifies.
		if (!alarm.isTemp()) { // Regular alarm fired
            setCancelledTemp(false);
            // A one-time alarm is disabled once it has fired
            if (!alarm.isRepeating()) {
                // A one-time alarm is stored disabled and so is not rescheduled. A repeating one
                // is re-armed by reloading the list into onAlarmsLoaded.
                alarm.setEnabled(false);
                (new AlarmUpdateTask(context)).execute(alarm);
            } else {
                (new AlarmListLoadTask(context, this)).execute();
            }
            shouldNotify = true;
        } else { // Temporary alarm fired, delete it
            (new AlarmDeleteTask(context)).execute(alarm);
        }
		
        // The insert reports back through onAlarmSaved, which reloads and schedules every alarm.
        // The new temp alarm therefore fires after the interval and repeats this cycle until the
        // flag is set or the network condition no longer holds.
        if (autoUpdate && !isCancelledTemp()) {
            // Enable temp renewal notifications based on auto update interval
            (new AlarmInsertTask(context, this)).execute(applyAutoUpdate(new Alarm()));
            shouldNotify = true;
        }
            
		// A temp alarm that fires while auto update is off or cancelled shows nothing.
		if (shouldNotify) {
			// Show the bikes at this location
			fetchNearbyBikes();
		}
	}
	
	/**
	 * Errors such as the LocationRequester timeout set the cancelled flag, which stops further
	 * temp alarms until a regular alarm fires.
	 */
	@Override
	public void onError(String error) {
	    Log.e("AlarmReceiver", error);
		setCancelledTemp(true);
	}
	
	/**
	 * LocationRequester uses this to look up its timeout message; it depends on the context set in
	 * onReceive.
	 */
	@Override
	public Resources getResources() {
		return context.getResources();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Migration runs before the tasks started below read any preference.
		PreferenceMigrator.migrate(this.context);
        // Intents without an action, and unknown actions, are ignored.
        if (intent.getAction() != null) {
        	if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                (new AlarmListLoadTask(context, this)).execute();
            } else if (intent.getAction().equals(notifyAction)) {
            	// Alarm fired, load it out of storage then schedule future occurrences
                (new AlarmLoadTask(context, this)).execute(intent.getLongExtra("alarm_id", -1l));
            } else if (intent.getAction().equals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION")) {
                // User dismissed the notification, save that state
                setCancelledTemp(true);
            }
        }
	}
	
}
