/*
 * Builds each row of the alarm schedule list from an Alarm. It formats the alarm time using the
 * device's 12- or 24-hour setting and fills in the enable switch, the repeat checkbox, seven day
 * toggle buttons and a text summary of the repeat days. It then expands or collapses the row
 * according to the alarm's selected flag. Each clickable child is tagged with the row position,
 * and each day button also with a day index, and all clicks go to the hosting Context, whose
 * handler reads those tags to find the alarm and day.
 */
package com.weldeno.bikefinder.mobile;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.alarm.Alarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class that provides the individual items for the main alarm schedule list
 */
class AlarmListAdapter extends ArrayAdapter<Alarm> {
    private LayoutInflater inflater;
    private List<Alarm> alarms;
    private Context context;
    /**
     * Layout resource inflated whenever no recycled row is available.
     */
    private int rowLayoutRes;

    /**
     * Indexed 0 for Sunday through 6 for Saturday, and the index is passed straight to
     * alarm.isDay, so the display assumes Alarm uses the same Sunday-first order.
     */
    private final static String[] DAY_LETTERS = { "S", "M", "T", "W", "T", "F", "S" };
    private final static String[] DAY_ABBREVS = {
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    private final static String[] DAY_NAMES = {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    AlarmListAdapter(Context context, int rowLayout, List<Alarm> alarms) {
        super(context, rowLayout, alarms);
        this.rowLayoutRes = rowLayout;
        this.context = context;
        this.alarms = alarms;
        // Fetched once here and reused for every row and every day button.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    List<Alarm> getAlarms() {
        return alarms;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The Context must implement View.OnClickListener, or this cast throws ClassCastException.
        View.OnClickListener listener = (View.OnClickListener) context;
        Alarm alarm = getItem(position);

        if (view == null) {
            view = inflater.inflate(rowLayoutRes, parent, false);
        }

        // Click handlers read this tag to map a tapped view back to its Alarm with getItem.
        view.setTag(R.id.positionTag, position);

        // Only hour and minute are set; the date and seconds stay at the current moment, which is
        // harmless because the Calendar is used only for formatting.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        cal.set(Calendar.MINUTE, alarm.getMinute());

        TextView alarmTime = (TextView) view.findViewById(R.id.alarmTime);
        if (DateFormat.is24HourFormat(context)) {
            alarmTime.setText(DateFormat.getTimeFormat(context).format(cal.getTime()));
        } else {
            // In 12-hour mode the time and the AM/PM marker go into separate views, so 13:05 shows
            // as "1:05" and "PM".
            alarmTime.setText(DateFormat.format("h:mm", cal));
            TextView alarmAmPm = (TextView) view.findViewById(R.id.alarmAmPm);
            alarmAmPm.setText(DateFormat.format("a", cal));
        }

        alarmTime.setTag(R.id.positionTag, position);
        // The current hour and minute travel with the time view, so a click handler can read them
        // from the view.
        alarmTime.setTag(R.id.hourTag, alarm.getHour());
        alarmTime.setTag(R.id.minuteTag, alarm.getMinute());

        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteAlarmButton);
        deleteButton.setTag(R.id.positionTag, position);

        Switch enableAlarmSwitch = (Switch) view.findViewById(R.id.enableAlarmSwitch);
        enableAlarmSwitch.setChecked(alarm.isEnabled());
        enableAlarmSwitch.setTag(R.id.positionTag, position);

        CheckBox repeatEnabled = (CheckBox) view.findViewById(R.id.repeatEnabled);
        repeatEnabled.setChecked(alarm.isRepeating());
        repeatEnabled.setTag(R.id.positionTag, position);

        LinearLayout repeatButtonsLayout = (LinearLayout)
                view.findViewById(R.id.repeatButtonsLayout);
        // Recycled rows still hold the previous buttons, which would pile up without this clear.
        repeatButtonsLayout.removeAllViews();

        int margin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // Gap between day buttons is half the horizontal margin, so a 16px margin gives 8px
        // spacers.
        int spaceWidth = margin / 2;

        for(int i = 0; i < DAY_LETTERS.length; i++) {
            Button dayButton = (Button) inflater.inflate(
                    R.layout.circular_button_layout, repeatButtonsLayout, false);

            dayButton.setText(DAY_LETTERS[i]);
            dayButton.setSelected(alarm.isDay(i));
            dayButton.setOnClickListener(listener);
            // All seven buttons share one id so a single click handler can recognize them; the day
            // is told apart by dayTag.
            dayButton.setId(R.id.repeatButtons);

            dayButton.setTag(R.id.positionTag, position);
            dayButton.setTag(R.id.dayTag, i);

            repeatButtonsLayout.addView(dayButton);

            // Spacers go only between buttons, so seven buttons get six spacers, each 40px high.
            if (i != DAY_LETTERS.length - 1) {
                repeatButtonsLayout.addView(new Space(context),
                        new ViewGroup.LayoutParams(spaceWidth, 40));
            }
        }

        TextView daysText = (TextView) view.findViewById(R.id.daysText);
        StringBuilder dayString = new StringBuilder();

        // The summary is empty when the alarm is not repeating or has no days, a full name for one
        // day, the every-day string for all seven, and otherwise Sunday-first abbreviations such
        // as "Mon, Wed, Fri".
        if(alarm.isRepeating()) {
            List<Integer> days = new ArrayList<>();

            for(int i = 0; i < DAY_LETTERS.length; i++) {
                if(alarm.isDay(i)) {
                    days.add(i);
                }
            }

            if(days.size() > 0) {
                if(days.size() == 1) {
                    dayString.append(DAY_NAMES[days.get(0)]);
                } else if(days.size() == 7) {
                    dayString.append(context.getResources().getString(R.string.repeat_every_day));
                } else {
                    for (int day : days) {
                        if(dayString.length() > 0) {
                            dayString.append(", ");
                        }

                        dayString.append(DAY_ABBREVS[day]);
                    }
                }
            }
        }

        daysText.setText(dayString.toString());

        // Recycled rows kept their listeners from when they were first inflated. Day buttons are
        // recreated on every call, so they get theirs in the loop above.
        if (convertView == null) { // attach click listeners if we are new to this view
            view.setOnClickListener(listener);
            alarmTime.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            enableAlarmSwitch.setOnClickListener(listener);
            repeatEnabled.setOnClickListener(listener);
        }

        View expandedLayout = view.findViewById(R.id.expandedContentLayout);
        View expander = view.findViewById(R.id.expander);

        if(alarm.isSelected()) {
            // Acts only on an actual visibility change, so re-binding an already expanded row does
            // not replay the rotation. Fill-after keeps the expander in its rotated end pose.
            if(expandedLayout.getVisibility() != View.VISIBLE) {
                expandedLayout.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                daysText.setVisibility(View.GONE);

                Animation plusToMinus = AnimationUtils.loadAnimation(
                        context, R.anim.rotate_down);
                plusToMinus.setFillEnabled(true);
                plusToMinus.setFillAfter(true);
                expander.startAnimation(plusToMinus);
            }

            // Day buttons show only when the row is expanded and the alarm repeats.
            if(alarm.isRepeating()) {
                if(repeatButtonsLayout.getVisibility() != View.VISIBLE) {
                    repeatButtonsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                repeatButtonsLayout.setVisibility(View.GONE);
            }
        } else {
            // Collapsing hides the day buttons and delete button and brings back the day summary.
            if(expandedLayout.getVisibility() == View.VISIBLE) {
                daysText.setVisibility(View.VISIBLE);

                expandedLayout.setVisibility(View.GONE);
                repeatButtonsLayout.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);

                Animation minusToPlus = AnimationUtils.loadAnimation(
                        context, R.anim.rotate_up);
                minusToPlus.setFillEnabled(true);
                minusToPlus.setFillAfter(true);
                expander.startAnimation(minusToPlus);
            }
        }

        return view;
    }
}
