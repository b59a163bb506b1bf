/*
 * Drives the Schedule tab of MainActivity the way a user does. It starts the activity, clicks the
 * add button, rows, switches and day buttons, and sets the time picker, and after each step it
 * checks three things: the row's text, the stored alarm and the AlarmManager trigger time. start
 * waits until the list shows the expected number of rows, and click idles one frame after each
 * click so that its effects are visible. Ids follow the fresh install: the default alarm is 1 and
 * the first added alarm is 2.
 */
package com.weldeno.bikefinder;

import static com.weldeno.bikefinder.Alarms.next;
import static com.weldeno.bikefinder.Alarms.show;
import static com.weldeno.bikefinder.Alarms.stored;
import static com.weldeno.bikefinder.Alarms.trigger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.weldeno.bikefinder.mobile.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.stream.Stream;

/** The Schedule tab, run in MainActivity with the stored alarms and AlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private MainActivity activity;
    private ListView list;

    /**
     * The rows are filled in after a background load, so this waits for the exact child count.
     */
    private void start(int rows) {
        activity = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        list = activity.findViewById(R.id.listView);
        Apps.waitUntil(() -> list.getChildCount() == rows);
    }

    private View row(int index) {
        // Indexes visible child views, which equal list positions only while every row fits on
        // screen.
        return list.getChildAt(index);
    }

    /** What a row shows: time, AM/PM, days and the switch. */
    private String shown(int index) {
        // Trimmed because a non-repeating alarm has empty day text, which would leave a trailing
        // space before " on" or " off".
        return (((TextView) row(index).findViewById(R.id.alarmTime)).getText() + " "
                + ((TextView) row(index).findViewById(R.id.alarmAmPm)).getText() + " "
                + ((TextView) row(index).findViewById(R.id.daysText)).getText()).trim()
                + (((Checkable) row(index).findViewById(R.id.enableAlarmSwitch)).isChecked() ? " on" : " off");
    }

    private boolean expanded(int index) {
        return row(index).findViewById(R.id.expandedContentLayout).getVisibility() == View.VISIBLE;
    }

    private void click(View view) {
        view.performClick();
        Apps.idle();
    }

    /** Sets the time in the open time picker and presses OK. */
    private void pick(int hour, int minute) {
        // Lets the dialog fragment be added before it is looked up by its tag.
        Apps.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void add(int hour, int minute) {
        // Counted before the click, so the wait needs exactly one new row.
        int rows = list.getChildCount();
        click(activity.findViewById(R.id.scheduleFab));
        pick(hour, minute);
        Apps.waitUntil(() -> list.getChildCount() == rows + 1);
    }

    @After
    public void tearDown() {
        // Drains storage and scheduling tasks so none finishes inside a later test.
        Apps.finishTasks();
    }

    @Test
    public void freshInstallShowsOneWeekdayAlarmOff() {
        start(1);
        assertEquals("8:00 AM Mon, Tue, Wed, Thu, Fri off", shown(0));
        // The default alarm is stored but off, so it is not armed.
        assertEquals(0, trigger(1));
    }

    @Test
    public void addAndEditThroughTimePickerStoreAndSchedule() {
        start(1);
        add(7, 30);
        assertEquals("7:30 AM on", shown(1));
        // A new alarm is stored enabled and one-time, with no days, and armed for the next 7:30.
        assertEquals("7:30:00 enabled 0,0,0,0,0,0,0", show(stored(2L)));
        assertEquals(next(7, 30), trigger(2));

        click(row(1).findViewById(R.id.alarmTime));
        pick(21, 15);
        assertEquals("9:15 PM on", shown(1));
        assertEquals("21:15:00 enabled 0,0,0,0,0,0,0", show(stored(2L)));
        assertEquals(next(21, 15), trigger(2));

        // Starting a new activity reloads the rows from storage, which proves the edit was saved.
        start(2);
        assertEquals("9:15 PM on", shown(1));
    }

    @Test
    public void switchRepeatAndDayButtonsChangeStoredAlarmAndTrigger() {
        start(1);
        click(row(0).findViewById(R.id.enableAlarmSwitch));
        // Turning it on keeps the stored weekday repetition.
        assertEquals("8:00:00 enabled repeating 0,1,1,1,1,1,0", show(stored(1L)));
        assertEquals(next(8, 0, 2, 3, 4, 5, 6), trigger(1));

        // Expand the row and turn off the weekday the alarm would fire next.
        click(row(0));
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(trigger(1));
        int day = first.get(Calendar.DAY_OF_WEEK);
        // Day buttons sit at even child positions, Sunday first: Wednesday (4) is child 6.
        click(((ViewGroup) row(0).findViewById(R.id.repeatButtonsLayout)).getChildAt(2 * (day - 1)));
        // isDay takes the zero-based day index, hence day minus one.
        assertFalse(stored(1L).isDay(day - 1));
        // The next firing moves to the next remaining weekday.
        assertEquals(next(8, 0, Stream.of(2, 3, 4, 5, 6).filter(d -> d != day).toArray(Integer[]::new)), trigger(1));

        click(row(0).findViewById(R.id.repeatEnabled));
        assertFalse(stored(1L).isRepeating());
        // With repeat off, the alarm falls back to the next 8:00 on any day.
        assertEquals(next(8, 0), trigger(1));

        click(row(0).findViewById(R.id.enableAlarmSwitch));
        assertFalse(stored(1L).isEnabled());
        assertEquals(0, trigger(1));
    }

    @Test
    public void rowsExpandOneAtATimeAndDeleteRemovesTheAlarm() {
        start(1);
        add(7, 30);
        click(row(0));
        assertTrue(expanded(0));
        // An expanded row shows its day buttons.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.repeatButtonsLayout).getVisibility());
        click(row(1));
        // Expanding another row collapses the open one.
        assertFalse(expanded(0));
        assertTrue(expanded(1));
        click(row(1));
        // Clicking the open row again collapses it.
        assertFalse(expanded(1));

        click(row(1));
        // The delete button is in the expanded content, so the row is expanded first.
        click(row(1).findViewById(R.id.deleteAlarmButton));
        assertEquals(1, list.getChildCount());
        assertNull(stored(2L));
        assertEquals(1, stored().size());
        // Deleting also removes the alarm from AlarmManager.
        assertEquals(0, trigger(2));
    }
}
