/*
 * Exercises the settings screen reached from MainActivity's toolbar and the shared preferences it
 * writes. It covers dialog pickers, summaries that follow stored values, the notification choice
 * that enables or disables the interval, and migration of the old boolean notification setting.
 * Tests go through startApp, then openSettings, then click or pick, and read results back both
 * from prefs() and from the preference summaries. One test then runs a search from the main
 * activity to show that the stored threshold and station count change what it returns.
 */
package com.weldeno.bikefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.weldeno.bikefinder.mobile.MainActivity;
import com.weldeno.bikefinder.mobile.SettingsActivity;
import com.weldeno.bikefinder.mobile.preferences.PreferenceMigrator;

import feedserver.FeedServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Only the search test uses it, as the root for the feed server and its feed files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are the same default shared preferences the app reads, so tests can seed values before
     * start and check them after a dialog.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Apps.context());
    }

    private static MainActivity startApp() {
        // Starting MainActivity is also what runs the preference migration, as
        // oldBooleanAutoUpdateReadsAsAnyNetworkAfterStart shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        Apps.idle();
        return main;
    }

    /** Picks Settings in the main toolbar's menu and starts the activity it asked for. */
    private static PreferenceFragment openSettings(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when nothing handles the id, so the test fails
        // here if the menu has no working Settings item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        // Robolectric does not start the next activity by itself, so the intent MainActivity asked
        // for is taken from the shadow and used to build SettingsActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Apps.idle();
        // The preferences live in a framework PreferenceFragment in content_layout, looked up
        // through getFragmentManager instead of the support manager.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static AlertDialog click(PreferenceFragment settings, String key) {
        // Clicking a preference needs its screen. The dialog it opens is then the latest one
        // ShadowDialog saw, cast to AlertDialog.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        Apps.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Drags the number picker of the key's dialog to the value, then presses the button. */
    private static void pick(PreferenceFragment settings, String key, int value, int button) {
        AlertDialog dialog = click(settings, key);
        NumberPicker picker = dialog.findViewById(R.id.thresholdPicker);
        // Each one-pixel scroll moves toward the target: negative y when the value is too low,
        // positive when too high. The loop ends only when the picker shows the value.
        while (picker.getValue() != value) {
            picker.scrollBy(0, picker.getValue() < value ? -1 : 1);
        }
        dialog.getButton(button).performClick();
        Apps.idle();
    }

    private static String summary(PreferenceFragment settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void menuOpensSettingsWithUpArrowAndCurrentValues() {
        PreferenceFragment settings = openSettings(startApp());

        ActionBar bar = ((SettingsActivity) settings.getActivity()).getSupportActionBar();
        // DISPLAY_HOME_AS_UP being set means the action bar shows the up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Defaults: threshold 1, three stations, notifications Never.
        assertEquals("At least 1 bikes or docks at a station", summary(settings, "pref_thresholdInt"));
        assertEquals("Show 3 stations", summary(settings, "pref_stationsToShowInt"));
        assertEquals("Never", summary(settings, "pref_autoUpdateNotifications"));
        assertEquals("Turn on auto-update notifications first", summary(settings, "pref_autoUpdateInterval"));
        // With notifications at Never, the interval is disabled and its summary says why.
        assertFalse(settings.findPreference("pref_autoUpdateInterval").isEnabled());
    }

    @Test
    public void thresholdDialogStoresItsValueOnOkOnly() {
        PreferenceFragment settings = openSettings(startApp());

        // OK stores the picked 4, and the summary follows at once.
        pick(settings, "pref_thresholdInt", 4, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, prefs().getInt("pref_thresholdInt", 0));
        assertEquals("At least 4 bikes or docks at a station", summary(settings, "pref_thresholdInt"));

        // Cancel after moving to 7 leaves the stored 4.
        pick(settings, "pref_thresholdInt", 7, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, prefs().getInt("pref_thresholdInt", 0));
        // OK on an untouched picker keeps what it showed, not the cancelled 7.
        pick(settings, "pref_thresholdInt", 4, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, prefs().getInt("pref_thresholdInt", 0));
        assertEquals("At least 4 bikes or docks at a station", summary(settings, "pref_thresholdInt"));
    }

    @Test
    public void autoUpdateOnWifiEnablesTheIntervalAndNeverDisablesIt() {
        PreferenceFragment settings = openSettings(startApp());
        Preference interval = settings.findPreference("pref_autoUpdateInterval");

        // Item 1 of the list dialog stores the string "1", shown as Wi-Fi only. Choosing it
        // enables the interval, which reads its default of 10 seconds.
        shadowOf(click(settings, "pref_autoUpdateNotifications")).clickOnItem(1);
        Apps.idle();
        assertEquals("1", prefs().getString("pref_autoUpdateNotifications", null));
        assertEquals("Wi-Fi only", summary(settings, "pref_autoUpdateNotifications"));
        assertTrue(interval.isEnabled());
        assertEquals("Every 10 seconds", interval.getSummary().toString());

        // Item 0 is Never, which disables the interval again and restores its hint.
        shadowOf(click(settings, "pref_autoUpdateNotifications")).clickOnItem(0);
        Apps.idle();
        assertFalse(interval.isEnabled());
        assertEquals("Turn on auto-update notifications first", interval.getSummary().toString());
    }

    @Test
    public void noticeEntryOpensItsUrl() {
        PreferenceFragment settings = openSettings(startApp());

        // The intent is read from the application shadow, since the preference opens its page with
        // ACTION_VIEW.
        settings.findPreference("pref_notices").performClick(settings.getPreferenceScreen());
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.apache.org/licenses/LICENSE-2.0"), view.getData());
    }

    @Test
    public void oldBooleanAutoUpdateReadsAsAnyNetworkAfterStart() {
        // Seeds the old boolean form of the setting before the app starts. startApp turns true
        // into the string "2", which the summaries test shows as Any network.
        prefs().edit().putBoolean("pref_autoUpdateNotifications", true).commit();
        startApp();
        assertEquals("2", prefs().getString("pref_autoUpdateNotifications", null));
    }

    @Test
    public void searchAfterwardsHonoursThresholdAndStationCount() throws Exception {
        // A feed server is started here and stopped in finally, because only this test searches.
        FeedServer server = Apps.feeds(folder.getRoot());
        try {
            // With a threshold of 4, Near (3 bikes) drops out, Middle (4) is the nearest left, and
            // Far (9) is next. A station count of 1 then keeps only Middle.
            Apps.feed(folder.getRoot(), Apps.NEW_YORK, "{\"stationBeanList\":["
                    + Apps.longStation("Near", 3, 9, 40.714, -74.006) + ","
                    + Apps.longStation("Middle", 4, 8, 40.716, -74.006) + ","
                    + Apps.longStation("Far", 9, 3, 40.72, -74.006) + "]}");
            Apps.grantLocation();
            Apps.setLocation(40.7128, -74.006);
            MainActivity main = startApp();
            PreferenceFragment settings = openSettings(main);
            pick(settings, "pref_thresholdInt", 4, AlertDialog.BUTTON_POSITIVE);
            pick(settings, "pref_stationsToShowInt", 1, AlertDialog.BUTTON_POSITIVE);
            // Finishing settings goes back to MainActivity, whose search uses the stored values.
            settings.getActivity().finish();

            main.findViewById(R.id.findBikesButton).performClick();
            ViewPager pager = main.findViewById(R.id.searchResultsPager);
            Apps.waitUntil(() -> pager.getVisibility() == View.VISIBLE);
            Apps.idle();
            // One page, because pref_stationsToShowInt is 1.
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals("Middle", ((TextView) pager.getChildAt(0).findViewById(R.id.locationText)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void summariesFollowTheStoredValues() {
        // pref_prefsVersion 1 marks the prefs as already migrated, so startup leaves the seeded
        // "2" alone, as the last migration check also shows.
        prefs().edit().putInt("pref_stationsToShowInt", 1).putInt("pref_autoUpdateInterval", 30)
                .putString("pref_autoUpdateNotifications", "2").putInt("pref_prefsVersion", 1).commit();
        PreferenceFragment settings = openSettings(startApp());

        // One station gives the singular wording.
        assertEquals("Show 1 station", summary(settings, "pref_stationsToShowInt"));
        assertEquals("Any network", summary(settings, "pref_autoUpdateNotifications"));
        assertEquals("Every 30 seconds", summary(settings, "pref_autoUpdateInterval"));
        // "2" is a choice other than Never, so the interval is enabled and shows the stored 30.
        assertTrue(settings.findPreference("pref_autoUpdateInterval").isEnabled());
    }

    @Test
    public void migrationTurnsFalseOrMissingIntoNeverAndRunsOnce() {
        // false becomes "0", which reads as Never.
        prefs().edit().putBoolean("pref_autoUpdateNotifications", false).commit();
        PreferenceMigrator.migrate(Apps.context());
        assertEquals("0", prefs().getString("pref_autoUpdateNotifications", null));

        // With all prefs cleared, the absent setting also becomes "0", and the version is stored
        // as 1.
        prefs().edit().clear().commit();
        PreferenceMigrator.migrate(Apps.context());
        assertEquals("0", prefs().getString("pref_autoUpdateNotifications", null));
        assertEquals(1, prefs().getInt("pref_prefsVersion", 0));

        // A later run sees version 1 and leaves the stored "1" as it is.
        prefs().edit().putString("pref_autoUpdateNotifications", "1").commit();
        PreferenceMigrator.migrate(Apps.context());
        assertEquals("1", prefs().getString("pref_autoUpdateNotifications", null));
    }
}
