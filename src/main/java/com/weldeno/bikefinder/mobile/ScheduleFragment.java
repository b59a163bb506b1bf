package com.weldeno.bikefinder.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.services.AlarmReceiver;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmDeleteTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmInsertTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmListListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmListLoadTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmSaveListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmUpdateTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Logic and UI display for the main alarm schedule
 */
public class ScheduleFragment extends Fragment implements AlarmListListener, AlarmSaveListener {
    private View rootView;
    private AlarmListAdapter adapter;
    private ListView listView;
    private Alarm selectedAlarm;

    /**
     * Saves in the background, refreshes the list, and reschedules every alarm from the in-memory
     * list rather than from the stored copy.
     */
    private void saveAndReschedule(Alarm alarm) {
        new AlarmUpdateTask(rootView.getContext()).execute(alarm);
        adapter.notifyDataSetChanged();

        AlarmReceiver.scheduleAll(rootView.getContext(), adapter.getAlarms());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);

        return rootView;
    }

    /**
     * Creates a new alarm with the default days selected, enables it, and inserts it
     * @param alarmHour         Hour for the new alarm
     * @param alarmMinute       Minute for the new alarm
     */
    void createAlarm(int alarmHour, int alarmMinute) {
        Alarm newAlarm = new Alarm();
        newAlarm.setHour(alarmHour);
        newAlarm.setMinute(alarmMinute);
        newAlarm.setSecond(0);
        newAlarm.setEnabled(true);
        newAlarm.setDaysRepeating(Alarm.DEFAULT_DAYS.clone());
        // The alarm reaches the list only in onAlarmSaved, once the insert task reports back.
        new AlarmInsertTask(rootView.getContext(), this).execute(newAlarm);
    }

    /**
     * Deletes an alarm based on which alarm is selected
     * @param view              The clicked view
     */
    void removeAlarm(View view) {
        // Get the position of the alarm from the clicked view
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));

        // Disable the alarm and reschedule all
        alarm.setEnabled(false);
        // Rescheduled while the alarm is still in the list and marked disabled, so the scheduling
        // pass receives it switched off. After removal it would not be passed at all.
        AlarmReceiver.scheduleAll(rootView.getContext(), adapter.getAlarms());

        // Delete from the database and the adapter
        new AlarmDeleteTask(rootView.getContext()).execute(alarm);
        adapter.remove(alarm);

        Toast.makeText(rootView.getContext(), "Schedule removed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the time of an existing alarm based on the time chosen in the dialog
     * @param view              The clicked view
     * @param alarmHour         The hour chosen
     * @param alarmMinute       The minute chosen
     */
    void updateAlarmTime(View view, int alarmHour, int alarmMinute) {
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));
        alarm.setHour(alarmHour);
        alarm.setMinute(alarmMinute);
        alarm.setSecond(0);
        saveAndReschedule(alarm);
    }

    @Override
    public void onAlarmSaved(Alarm alarm) {
        // Added first so the rescheduling pass includes the new, enabled alarm.
        adapter.add(alarm);
        AlarmReceiver.scheduleAll(rootView.getContext(), adapter.getAlarms());
    }

    @Override
    public void onAlarmsLoaded(List<Alarm> alarms) {
        List<Alarm> toRemove = new ArrayList<>();

        // The selected alarm is remembered so onExpandToggled can collapse it when another one
        // expands. Temp alarms are gathered here and removed in a second loop, because removing
        // inside a for-each would throw ConcurrentModificationException.
        for(Alarm alarm : alarms) {
            if(alarm.isSelected()) {
                selectedAlarm = alarm;
            }

            if(alarm.isTemp()) {
                toRemove.add(alarm);
            }
        }

        for(Alarm alarm : toRemove) {
            alarms.remove(alarm);
        }

        toRemove.clear();
        // Every load builds a new adapter, replacing the previous one and its list.
        adapter = new AlarmListAdapter(rootView.getContext(), R.layout.schedule_row, alarms);
        listView.setAdapter(adapter);
    }

    /**
     * Toggles if an alarm is currently enabled or not
     * @param view              The clicked view
     */
    void onEnabledToggled(View view) {
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));
        alarm.setEnabled(((Switch) view).isChecked());

        saveAndReschedule(alarm);
    }

    /**
     * Toggles if an alarm should repeat or not
     * @param view              The clicked view
     */
    void onRepeatToggled(View view) {
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));
        alarm.setRepeating(((CheckBox) view).isChecked());

        saveAndReschedule(alarm);
    }

    /**
     * Toggles if an alarm should go off on a day-of-week basis
     * @param view              The clicked view
     */
    void onDayToggled(View view) {
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));
        // The button's own selected state is flipped first, and the alarm's day follows it.
        boolean isSelected = !view.isSelected();

        view.setSelected(isSelected);
        alarm.setDay((int) view.getTag(R.id.dayTag), isSelected);

        saveAndReschedule(alarm);
    }

    /**
     * Toggles if an alarm box is expanded or not
     * @param view              The clicked view
     */
    void onExpandToggled(View view) {
        Alarm alarm = adapter.getItem((int) view.getTag(R.id.positionTag));
        boolean isSelected = !alarm.isSelected();
        alarm.setSelected(isSelected);

        // Only one alarm stays expanded: the previously selected one is collapsed and saved before
        // this one takes its place. Selection is persisted, which lets onAlarmsLoaded restore it.
        if(isSelected) {
            if(selectedAlarm != null) {
                selectedAlarm.setSelected(false);
                saveAndReschedule(selectedAlarm);
            }

            selectedAlarm = alarm;
        } else {
            selectedAlarm = null;
        }

        saveAndReschedule(alarm);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Alarms are reloaded from storage each time this runs.
        new AlarmListLoadTask(rootView.getContext(), this).execute();
    }
}
