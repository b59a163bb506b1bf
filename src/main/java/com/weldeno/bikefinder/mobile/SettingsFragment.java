/*
 * Shows the app's preferences from an XML resource and keeps each preference's summary text in
 * step with its value. onCreate walks the whole preference tree once. After that, a
 * shared-preference listener, registered only between onResume and onPause, refreshes the summary
 * of each changed key. The update interval depends on the notification mode: when that mode is
 * "0", the interval is disabled and shows an unavailable summary. Any change to the mode also
 * refreshes the interval.
 */
package com.weldeno.bikefinder.mobile;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.preferences.NumberPickerPreference;
import com.weldeno.bikefinder.mobile.services.AlarmReceiver;

/**
 * Logic and UI display for the settings page
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached in onCreate and read by the interval branch of updateSummary, so it must be set
     * before any summary update runs.
     */
    private ListPreference autoUpdatePref;

    /**
     * Recursively updates the summaries of a preference and all preferences it contains
     * @param preference    Preference or preference group to update
     */
    private void updateSummaries(Preference preference) {
        // Groups such as the screen or a category are walked recursively, and only leaf
        // preferences get summaries.
        if(preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for(int i = 0; i < group.getPreferenceCount(); i++) {
                updateSummaries(group.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Updates the summary text for a given preference
     * @param prefView      The preference to update
     */
    private void updateSummary(Preference prefView) {
        // findPreference returns null for a key that is not on this screen, so such keys are
        // skipped.
        if(prefView != null) {
            String key = prefView.getKey();
            int summInt;
            String summary=null;
            Resources res = getResources();

            // Keys not listed leave summary null, so their summary from the XML stays as it is.
            switch(key) {
                case "pref_thresholdInt":
                    summary = String.format(res.getString(R.string.pref_threshold_summ),
                        ((NumberPickerPreference) prefView).getValue());
                    break;
                case "pref_stationsToShowInt":
                    summInt = ((NumberPickerPreference) prefView).getValue();
                    // The plural form is chosen by the count, so for example 1 and 5 can read
                    // differently.
                    summary = res.getQuantityString(
                        R.plurals.pref_stationsToShow_summ, summInt, summInt);
                    break;
                case "pref_autoUpdateNotifications":
                    ListPreference listPreference = (ListPreference) prefView;
                    // Only "0" and "1" are mapped; any other value gets the "any" summary.
                    if(listPreference.getValue().equals("0")) {
                        summary = res.getString(R.string.pref_autoUpdateNotifications_never);
                    } else if(listPreference.getValue().equals("1")) {
                        summary = res.getString(R.string.pref_autoUpdateNotifications_wifi);
                    } else {
                        summary = res.getString(R.string.pref_autoUpdateNotifications_any);
                    }

                    // The interval's enabled state depends on this value, so it is refreshed too.
                    updateSummary(findPreference("pref_autoUpdateInterval"));
                    break;
                case "pref_autoUpdateInterval":
                    // Reads the cached notifications preference rather than prefView, because the
                    // interval's state is decided by the other setting.
                    if(autoUpdatePref.getValue().equals("0")) {
                        summary = res.getString(R.string.pref_autoUpdateIntervalUnavailable_summ);
                        prefView.setEnabled(false);
                    } else {
                        summInt = ((NumberPickerPreference) prefView).getValue();
                        summary = res.getQuantityString(
                            R.plurals.pref_autoUpdateInterval_summ, summInt, summInt);
                        prefView.setEnabled(true);
                    }

                    break;
            }

            if(summary != null) {
                prefView.setSummary(summary);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        autoUpdatePref = (ListPreference) findPreference("pref_autoUpdateNotifications");
        // Runs after autoUpdatePref is set, because the interval branch reads it.
        updateSummaries(getPreferenceScreen());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so summaries refresh only while this fragment is in the
        // foreground.
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Changes to AlarmReceiver.cancelledTempPref trigger no summary update; every other key
        // does.
        if(!key.equals(AlarmReceiver.cancelledTempPref)) {
            Preference prefView = findPreference(key);
            updateSummary(prefView);
        }
    }
}
