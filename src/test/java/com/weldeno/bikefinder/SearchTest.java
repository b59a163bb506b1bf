package com.weldeno.bikefinder;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.weldeno.bikefinder.mobile.MainActivity;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = Apps.feeds(folder.getRoot());
        Apps.grantLocation();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void findBikesShowsNearestStationWithBikes() throws Exception {
        Apps.feed(folder.getRoot(), Apps.NEW_YORK, "{\"stationBeanList\":["
                + Apps.longStation("Far", 5, 5, 40.80, -74.0) + ","
                + Apps.longStation("Empty", 0, 10, 40.7129, -74.006) + ","
                + Apps.longStation("Near", 3, 9, 40.714, -74.006) + "]}");
        Apps.setLocation(40.7128, -74.006);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        Apps.idle();

        activity.findViewById(R.id.findBikesButton).performClick();
        View pager = activity.findViewById(R.id.searchResultsPager);
        Apps.waitUntil(() -> pager.getVisibility() == View.VISIBLE);
        Apps.idle();
        System.out.println("PAGER " + ((android.support.v4.view.ViewPager) pager).getChildCount());
        View page = ((android.support.v4.view.ViewPager) pager).getChildAt(0);
        assertEquals("Near", text(page, R.id.locationText));
        assertEquals("3", text(page, R.id.bikeCount));
    }
}
