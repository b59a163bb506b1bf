/*
 * Drives MainActivity under Robolectric against station feeds served from a temporary folder. It
 * checks which stations Find Bikes and Find Docks pick, their order, counts and ring value, plus
 * the card's error messages, launch shortcuts, the maps intent and the location permission flow.
 * Each test writes its feed with Apps.feed and sets a device location, then calls start and find;
 * the helpers then read the pager's current page, the search fragment's ring animator and the
 * paging dots. start must run before any helper that reads activity, and the server started in
 * setUp is stopped after every test.
 */
package com.weldeno.bikefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldeno.animation.ColorRingAnimator;
import com.weldeno.bikefinder.mobile.MainActivity;
import com.weldeno.bikefinder.mobile.SearchFragment;

import feedserver.FeedServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Find Bikes, Find Docks, shortcuts, open in maps, location permission. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Gives each test a fresh root folder. setUp hands it to Apps.feeds and the tests hand the
     * same root to Apps.feed, so one test's feeds are never seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Apps.feeds(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server from setUp is always stopped.
        server.stop();
    }

    /**
     * Writes the New York feed and puts the device at 40.7128, -74.006. From there, Empty is
     * nearest, then Near, Full and Far, in that order of distance.
     */
    private void newYork() throws Exception {
        newYorkFeed();
        Apps.setLocation(40.7128, -74.006);
    }

    private void newYorkFeed() throws Exception {
        // Each search drops one of the four stations. Empty has no bikes and Full has no docks, so
        // with the default threshold of 1, Find Bikes leaves Empty out and Find Docks leaves Full
        // out.
        Apps.feed(folder.getRoot(), Apps.NEW_YORK, "{\"stationBeanList\":["
                + Apps.longStation("Far", 5, 5, 40.80, -74.0) + ","
                + Apps.longStation("Empty", 0, 10, 40.7129, -74.006) + ","
                + Apps.longStation("Near", 3, 9, 40.714, -74.006) + ","
                + Apps.longStation("Full", 12, 0, 40.716, -74.006) + "]}");
    }

    private void start(Intent intent) {
        // Location permission is granted before the activity is built; the permission test builds
        // its own activity without this step.
        Apps.grantLocation();
        // setup() takes the activity through create, start, resume and visible before the test
        // touches its views.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Apps.idle();
    }

    private void find(int button) {
        // Returns only once results are on screen, so callers can read the pager at once.
        activity.findViewById(button).performClick();
        waitForResults();
    }

    private void waitForResults() {
        View pager = activity.findViewById(R.id.searchResultsPager);
        // The results pager stays hidden until a search has results, so waiting for it to show
        // covers the background fetch of the feed.
        Apps.waitUntil(() -> pager.getVisibility() == View.VISIBLE);
        // Two more seconds of main-looper time let delayed main-thread work posted with the
        // results run before the helpers read the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The message the card shows once the search has ended in it. */
    private String message(String expected) {
        TextView card = activity.findViewById(R.id.locationText);
        // Matching the exact text lets a test wait past earlier card text, such as the start text,
        // for the one message it expects.
        Apps.waitUntil(() -> card.getText().toString().equals(expected));
        return card.getText().toString();
    }

    private String shown(int id) {
        ViewPager pager = activity.findViewById(R.id.searchResultsPager);
        // For a position it has already made, a FragmentStatePagerAdapter's instantiateItem
        // returns the existing fragment, so this reads the page being shown rather than building a
        // new one.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
        // The page's own view is searched because the activity also has a locationText card, and
        // findViewById on the activity could return that one instead.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private int ring() throws Exception {
        // The search page is found by type among the support fragment manager's fragments, and the
        // first SearchFragment wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchFragment) {
                // Reads the private spinner field by reflection, so renaming that field in
                // SearchFragment breaks these tests with NoSuchFieldException.
                Field spinner = SearchFragment.class.getDeclaredField("spinner");
                spinner.setAccessible(true);
                return ((ColorRingAnimator) spinner.get(fragment)).getTargetValue();
            }
        }
        throw new AssertionError("no search page");
    }

    private int selectedDot() {
        LinearLayout dots = activity.findViewById(R.id.pagingDots);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A dot counts as selected when its background was inflated from paging_dot_selected;
            // -1 means no dot was.
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId()
                    == R.drawable.paging_dot_selected) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void findBikesShowsNearestStationsWithBikesAndPagesThroughThem() throws Exception {
        newYork();
        start(Apps.launcher());
        find(R.id.findBikesButton);

        // Empty is nearest but has no bikes, so Near is the first page.
        assertEquals("Near", shown(R.id.locationText));
        assertEquals("3", shown(R.id.bikeCount));
        assertEquals("9", shown(R.id.dockCount));
        // 3 bikes out of 3 + 9 = 12 places gives a ring of 25.
        assertEquals(25, ring());
        // Three dots for three pages: Near, Full and Far, since the default shows three stations.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.pagingDots)).getChildCount());
        assertEquals(0, selectedDot());

        ((ViewPager) activity.findViewById(R.id.searchResultsPager)).setCurrentItem(1);
        // A page change settles on the main looper, so a second of it runs before the new page is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Full", shown(R.id.locationText));
        // Full has 12 bikes and 0 docks: 12 of 12 gives 100.
        assertEquals(100, ring());
        assertEquals(1, selectedDot());
    }

    @Test
    public void findBikesReadsXmlFeeds() throws Exception {
        // The XML feed holds only one station, near the device location set below.
        Apps.feed(folder.getRoot(), "feeds.capitalbikeshare.com/stations/stations.xml",
                "<?xml version=\"1.0\"?><stations lastUpdate=\"1\"><station><id>1</id><name>Dupont</name>"
                + "<lat>38.91</lat><long>-77.04</long><nbBikes>6</nbBikes><nbEmptyDocks>2</nbEmptyDocks>"
                + "</station></stations>");
        Apps.setLocation(38.9072, -77.0369);
        start(Apps.launcher());
        find(R.id.findBikesButton);

        assertEquals("Dupont", shown(R.id.locationText));
        // dockCount shows nbEmptyDocks. The ring is 6 of 6 + 2 = 8, which gives 75.
        assertEquals("2", shown(R.id.dockCount));
        assertEquals(75, ring());
    }

    @Test
    public void findBikesFallsBackToBCycleAndLeavesInactiveKiosksOut() throws Exception {
        String api = "publicapi.bcycle.com/api/1.0/";
        // The program's map centre matches the device location, and its ProgramId 7 is the suffix
        // of the kiosk list path below.
        Apps.feed(folder.getRoot(), api + "ListPrograms",
                "[{\"ProgramId\":7,\"MapCenter\":{\"Latitude\":39.74,\"Longitude\":-104.99}}]");
        // Closed sits exactly at the device and has 9 bikes, so it would win if its Unavailable
        // status counted for nothing.
        Apps.feed(folder.getRoot(), api + "ListProgramKiosks/7", "["
                + "{\"Name\":\"Closed\",\"Status\":\"Unavailable\",\"BikesAvailable\":9,\"DocksAvailable\":1,"
                + "\"Location\":{\"Latitude\":39.74,\"Longitude\":-104.99}},"
                + "{\"Name\":\"Civic Center\",\"Status\":\"Active\",\"BikesAvailable\":4,\"DocksAvailable\":4,"
                + "\"Location\":{\"Latitude\":39.75,\"Longitude\":-104.99}}]");
        Apps.setLocation(39.74, -104.99);
        start(Apps.launcher());
        find(R.id.findBikesButton);

        assertEquals("Civic Center", shown(R.id.locationText));
        // 4 bikes out of 4 + 4 places gives 50.
        assertEquals(50, ring());
    }

    @Test
    public void findDocksUsesDocksForThresholdAndRing() throws Exception {
        newYork();
        start(Apps.launcher());
        find(R.id.findDocksButton);

        // For docks, the threshold counts docks. Empty, the nearest station with 10 docks, leads,
        // and Full, with none, is left out.
        assertEquals("Empty", shown(R.id.locationText));
        // 0 bikes and 10 docks: the ring counts docks, 10 of 10.
        assertEquals(100, ring());
    }

    @Test
    public void searchErrorsAreShownInTheCard() throws Exception {
        // No feed covers this location, so the search ends in the not-in-area message instead of
        // results.
        Apps.setLocation(64.1, -21.9);
        start(Apps.launcher());
        activity.findViewById(R.id.findBikesButton).performClick();
        message(activity.getString(R.string.not_share_area_error));

        // With no active network, the next search reports no connection instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The main looper runs on two seconds before the second click, so work left from the first
        // search has run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.findDocksButton).performClick();
        message(activity.getString(R.string.no_connection));
    }

    @Test
    public void anOldLocationWaitsForAFreshFix() throws Exception {
        newYorkFeed();
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location old = new android.location.Location("gps");
        old.setLatitude(40.7128);
        old.setLongitude(-74.006);
        // The fix is three minutes old when the activity starts, and the test expects the app to
        // wait for a newer one instead of searching with it.
        old.setTime(System.currentTimeMillis() - 3 * 60 * 1000);
        shadowOf(manager).simulateLocation(old);
        start(Apps.launcher());
        activity.findViewById(R.id.findBikesButton).performClick();
        // A registered update listener shows the app is waiting for a new fix; the pager staying
        // hidden shows it did not search with the old one.
        Apps.waitUntil(() -> shadowOf(manager).getLocationUpdateListeners().size() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.searchResultsPager).getVisibility());

        // Setting the location now delivers a fresh fix to the waiting listener, and the search
        // then runs from it.
        Apps.setLocation(40.7128, -74.006);
        waitForResults();
        assertEquals("Near", shown(R.id.locationText));
    }

    @Test
    public void findDockShortcutSearchesAtLaunchAndAStartWithNoActionDoesNot() throws Exception {
        newYork();
        // An intent with no action is the no-shortcut case: the card keeps its start text.
        start(new Intent());
        assertEquals(activity.getString(R.string.start_text),
                ((TextView) activity.findViewById(R.id.locationText)).getText().toString());
        // A second activity is built for the shortcut action, and activity now points to it.
        start(new Intent("com.weldeno.bikefinder.shortcut.FIND_DOCK"));
        waitForResults();

        assertEquals("Empty", shown(R.id.locationText));
        // The shortcut use is reported under the id find_docks.
        assertEquals("find_docks", shadowOf(activity.getSystemService(ShortcutManager.class))
                .getReportedShortcutsUsed().get(0));
    }

    @Test
    public void locationButtonOpensTheSelectedStationInMaps() throws Exception {
        newYork();
        start(Apps.launcher());
        find(R.id.findBikesButton);
        ((ViewPager) activity.findViewById(R.id.searchResultsPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Called directly with a null view; the destination comes from the page selected above.
        activity.onLocationClickHandler(null);
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // daddr holds Full's latitude and longitude as written in the feed, 40.716 and -74.006.
        assertEquals("http://maps.google.com/maps?daddr=40.716,-74.006", maps.getDataString());
    }

    @Test
    public void deniedLocationShowsItsMessageAndFindAsksAgain() {
        // Built without Apps.grantLocation, so the activity asks for fine location during setup.
        activity = Robolectric.buildActivity(MainActivity.class, Apps.launcher()).setup().get();
        Apps.idle();
        String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(firstRequest);

        // Answers request code 0 with a denial for the one permission asked.
        activity.onRequestPermissionsResult(0, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.location_permission_denied),
                ((TextView) activity.findViewById(R.id.locationText)).getText().toString());

        activity.findViewById(R.id.findBikesButton).performClick();
        // assertNotSame checks identity: a different request object means the click asked again
        // instead of leaving the old request in place.
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(0, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.start_text),
                ((TextView) activity.findViewById(R.id.locationText)).getText().toString());
    }
}
