/*
 * Smoke tests that both apps start. The phone app opens with its two tabs and its start text, and
 * the watch app inflates its layout and, with nothing paired, shows a message starting with "No
 * network".
 */
package com.weldeno.bikefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.PairedDevice;
import com.weldeno.bikefinder.mobile.MainActivity;
import com.weldeno.bikefinder.wear.FindBikeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void phoneAppShowsSearchAndScheduleTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        Apps.idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Search", tabs.getTabAt(0).getText());
        assertEquals("Schedule", tabs.getTabAt(1).getText());
        // Before any search, the location text still shows the start string.
        assertEquals(activity.getString(R.string.start_text),
                ((TextView) activity.findViewById(R.id.locationText)).getText().toString());
    }

    @Test
    public void watchAppInflatesItsStubAndStartsSearching() {
        // Nothing is paired, so the watch has no phone to search through.
        PairedDevice.reset();
        // Built without the launcher intent; setup still runs the whole create-to-resume sequence.
        FindBikeActivity activity = Robolectric.buildActivity(FindBikeActivity.class).setup().get();
        Apps.idle();

        assertNotNull(activity.findViewById(R.id.pager));
        TextView loading = activity.findViewById(R.id.loadingText);
        assertTrue(loading.getText().toString().startsWith("No network"));
    }
}
