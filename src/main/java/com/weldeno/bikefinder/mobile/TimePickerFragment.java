package com.weldeno.bikefinder.mobile;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Fragment class used for displaying time picker dialogs
 */
public class TimePickerFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without saved state, the bundle from getArguments() is read instead.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        int currentHour = -1, currentMinute = -1;

        if (savedInstanceState != null) {
            currentHour = savedInstanceState.getInt("hour", -1);
            currentMinute = savedInstanceState.getInt("minute", -1);
        }

        // -1 marks a missing value. If either hour or minute is missing, both come from the
        // current time.
        if(currentHour == -1 || currentMinute == -1) {
            Calendar cal = Calendar.getInstance();
            currentHour = cal.get(Calendar.HOUR_OF_DAY);
            currentMinute = cal.get(Calendar.MINUTE);
        }

        // Whatever getActivity() returns must implement OnTimeSetListener, or this cast throws.
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getActivity(),
                currentHour, currentMinute, DateFormat.is24HourFormat(getActivity()));
    }
}
