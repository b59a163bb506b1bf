/*
 * Brings stored settings up to format version 1, tracked in the int pref_prefsVersion. At version
 * 0 the boolean pref_autoUpdateNotifications is rewritten under the same key as a string, then the
 * version is set to 1 so later calls skip the conversion.
 */
package com.weldeno.bikefinder.mobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceMigrator {

    public static void migrate(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int prefsVersion = sharedPreferences.getInt("pref_prefsVersion", 0);
        if (prefsVersion == 0) {
            // true becomes "2". false or a missing key becomes "0".
            if (sharedPreferences.getBoolean("pref_autoUpdateNotifications", false)) {
                sharedPreferences.edit().putString("pref_autoUpdateNotifications", "2").apply();
            }
            else {
                sharedPreferences.edit().putString("pref_autoUpdateNotifications", "0").apply();
            }
        }

        prefsVersion = sharedPreferences.getInt("pref_prefsVersion", 0);
        if (prefsVersion != 1) {
            sharedPreferences.edit().putInt("pref_prefsVersion", 1).apply();
        }
    }

}
