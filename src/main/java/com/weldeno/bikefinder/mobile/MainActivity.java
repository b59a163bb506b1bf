/*
 * Hosts two pager tabs, Search at position 0 and Schedule at position 1. The activity handles
 * clicks from the schedule rows and the time picker's result. It forwards each one to the page
 * fragment it finds under the pager's fragment tag. Location permission is tracked in two flags.
 * The Find button does nothing until an answer arrives, and after a denial it asks for the
 * permission again. Opening the time picker records whether an existing alarm is being edited, and
 * onTimeSet reads and then clears that state.
 */
package com.weldeno.bikefinder.mobile;

import android.app.ActivityManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.preferences.PreferenceMigrator;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Kept in a field because makeFragmentName and getItemId are needed every time a page fragment
     * is looked up.
     */
    private SectionsPagerAdapter pagerAdapter;

    private ViewPager pager;

    /**
     * True when the picker was opened from an existing alarm's time view; onTimeSet then updates
     * that alarm instead of creating a new one.
     */
    private boolean editingAlarm;

    /**
     * Set only when a new picker dialog is shown and cleared in onTimeSet; while it is false,
     * onTimeSet ignores calls.
     */
    private boolean timePickerOpen;
    /**
     * The alarm time view whose hour and minute tags opened the picker; it is passed to
     * updateAlarmTime and then set back to null.
     */
    private View pendingTimeView;

    private boolean locationAnswered;
    private boolean locationDenied;

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 yields the Schedule page, so getCount has to stay at 2.
            if (position == 0) {
                return new SearchFragment();
            } else {
                return new ScheduleFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Search" : "Schedule";
        }

        /**
         * Builds the tag under which the fragment with the given id is stored for the pager view.
         */
        String makeFragmentName(int viewId, long id) {
            // Matches the tag FragmentPagerAdapter gives the fragments it adds, with getItemId
            // defaulting to the position. For a pager with id 7, the Schedule page is therefore
            // found under "android:switcher:7:1".
            return "android:switcher:" + viewId + ":" + id;
        }

    }

    /**
     * Shows a time picker dialog.
     *
     * @param hour   hour to display in the dialog
     * @param minute minute to display in the dialog
     */
    private void showTimePicker(Integer hour, Integer minute) {
        Fragment oldTimePicker = getSupportFragmentManager().findFragmentByTag("timePicker");

        // If a dialog tagged "timePicker" already exists, no second one opens and timePickerOpen
        // is left as it was.
        if (oldTimePicker == null) {
            // Create and show the dialog.
            DialogFragment fragment = new TimePickerFragment();

            // Arguments are set only when both values are present, so the Schedule button's null,
            // null call gives a dialog with no arguments.
            if (hour != null && minute != null) {
                Bundle extras = new Bundle();
                extras.putInt("hour", hour);
                extras.putInt("minute", minute);
                fragment.setArguments(extras);
            }

            fragment.show(getSupportFragmentManager(), "timePicker");
            timePickerOpen = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_bike);

        // TaskDescription needs API 21, so older devices keep the default recents label, icon and
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDesc
                    = new ActivityManager.TaskDescription(
                    this.getString(R.string.app_name),
                    bitmap,
                    ContextCompat.getColor(this, R.color.citiPrimaryDark));
            setTaskDescription(taskDesc);
        }

        // Runs before the pager exists. If a dialog opens, its answer arrives later through
        // onRequestPermissionsResult, which looks up the Search page then.
        requestLocationPermission();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the two primary sections of the app.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setupWithViewPager(pager);
        }

        PreferenceMigrator.migrate(getApplicationContext());

        // With readAgain false, defaults are written only if they have never been set before, and
        // existing values are not overwritten. The migration runs first.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @return boolean if this activity has location access
     */
    protected boolean hasLocationAccess() {
        // False both before any answer and after a denial.
        return locationAnswered && !locationDenied;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the permission is already held, no dialog opens and onRequestPermissionsResult is not
     * called. Otherwise request code 0 routes the answer to case 0 below. Until then
     * locationAnswered stays false, so the Find button does nothing.
     */
    private void requestLocationPermission() {
        // Resets both flags, so a repeat request from the Find button blocks the button again
        // until the new answer.
        locationAnswered = false;
        locationDenied = false;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationAnswered = true;
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Whether permission was given is carried by locationDenied, which is also set for a
            // cancelled, empty result.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                locationAnswered = true;
                // A cancelled request gives an empty array and counts as denied.
                locationDenied = grantResults.length == 0
                        || grantResults[0] == PackageManager.PERMISSION_DENIED;

                // Casts the fragment under the Search page's tag; the callback relies on that page
                // already being attached.
                SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentByTag(
                        pagerAdapter.makeFragmentName(
                                pager.getId(), pagerAdapter.getItemId(0)
                        ));

                if (locationDenied) {
                    // onError shows either the denial text or the normal start text in the search
                    // view.
                    search.onError(getResources().getString(R.string.location_permission_denied));
                } else {
                    search.onError(getResources().getString(R.string.start_text));
                }

                break;
            }
        }
    }

    private void deleteAlarm(View view) {
        // This helper and the four after it look up the Schedule page, which is item 1, and hand
        // the clicked view to the matching fragment method.
        ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(1)
                ));

        schedule.removeAlarm(view);
    }

    private void toggleAlarm(View view) {
        ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(1)
                ));

        schedule.onEnabledToggled(view);
    }

    private void toggleRepeat(View view) {
        ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(1)
                ));

        schedule.onRepeatToggled(view);
    }

    private void editRepeatDays(View view) {
        ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(1)
                ));

        schedule.onDayToggled(view);
    }

    private void openAlarm(View view) {
        ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(1)
                ));

        schedule.onExpandToggled(view);
    }

    /**
     * Called when the user clicks the different parts of the schedule.
     */
    @Override
    public void onClick(View view) {

        // The Schedule button starts a new alarm; editingAlarm is cleared so onTimeSet creates an
        // alarm instead of updating one.
        if (view.getId() == R.id.scheduleFab) {
            showTimePicker(null, null);
            editingAlarm = false;
        } else if (view.getId() == R.id.deleteAlarmButton) {
            deleteAlarm(view);
        } else if (view.getId() == R.id.enableAlarmSwitch) {
            toggleAlarm(view);
        } else if (view.getId() == R.id.repeatEnabled) {
            toggleRepeat(view);
        } else if (view.getId() == R.id.alarmTime) {
            // The editing state is recorded before the picker opens, because onTimeSet reads it.
            // If either tag is missing, the picker gets no arguments.
            editingAlarm = true;
            pendingTimeView = view;
            Integer hour = (Integer) view.getTag(R.id.hourTag);
            Integer minute = (Integer) view.getTag(R.id.minuteTag);
            showTimePicker(hour, minute);
        } else if (view.getId() == R.id.repeatButtons) {
            editRepeatDays(view);
        } else if (view.getId() == R.id.alarmRow) {
            openAlarm(view);
        }

    }

    /**
     * Called when the time in the time picker was set.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Drops results that arrive when no picker was opened through showTimePicker.
        if (timePickerOpen) {
            ScheduleFragment schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                    pager.getId(), pagerAdapter.getItemId(1)
                ));

            if (editingAlarm) {
                schedule.updateAlarmTime(pendingTimeView, hour, minute);
                // Clears the edit state so the next result cannot update a stale view.
                editingAlarm = false;
                pendingTimeView = null;
            } else {
                // In the create branch, pendingTimeView is left as it is; it is only read when
                // editingAlarm is true.
                schedule.createAlarm(hour, minute);
            }

            timePickerOpen = false;
        }
    }

    /**
     * Called when the user clicks the Find Button.
     *
     * @param view A View object passed in by the UI.
     */
    public void onFindStationsClickHandler(View view) {
        // Before the permission is answered, a tap does nothing. After a denial, a tap asks again
        // instead of searching.
        if (locationAnswered) {
            SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentByTag(
                    pagerAdapter.makeFragmentName(
                            pager.getId(), pagerAdapter.getItemId(0)
                    ));

            if (locationDenied) {
                requestLocationPermission();
            } else {
                search.onFindButtonClicked(view);
            }
        }
    }

    public void onLocationClickHandler(View view) {
        // Unlike the Find button, this does not check the location flags before calling openMap.
        SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentByTag(
                pagerAdapter.makeFragmentName(
                        pager.getId(), pagerAdapter.getItemId(0)
                ));

        search.openMap();
    }

}
