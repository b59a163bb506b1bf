/*
 * Exercises both ends of the watch link in one Robolectric process. On the phone,
 * BikeFinderWearListener answers /find/bikes with stations or an error text; on the watch,
 * FindBikeActivity shows the JSON list it gets back and MessageListener posts and clears
 * notifications. PairedDevice records every message sent, so sent and sentCount can find them by
 * path, and delivers the messages a test sends. One test loops the watch's sends back as received,
 * so the two sides talk to each other. Before each test, the feed server and a one-station New
 * York feed are set up.
 */
package com.weldeno.bikefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedDevice;
import com.weldeno.animation.ColorRingAnimator;
import com.weldeno.bikefinder.mobile.services.BikeFinderWearListener;
import com.weldeno.bikefinder.wear.FindBikeActivity;
import com.weldeno.bikefinder.wear.MessageListener;

import feedserver.FeedServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/** The phone side of the watch link, the watch app, watch notifications. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {
    /**
     * Three stations under the keys s, ba and da. A gives 1 of 1 + 3 = 4, a ring of 25; B gives 4
     * of 4 + 1 = 5, a ring of 80.
     */
    private static final String STATIONS = "[{\"s\":\"A\",\"ba\":1,\"da\":3},{\"s\":\"B\",\"ba\":4,\"da\":1},"
            + "{\"s\":\"C\",\"ba\":0,\"da\":5}]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedServer server;
    /**
     * The application context, used for system services and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private FindBikeActivity watch;

    @Before
    public void setUp() throws Exception {
        // The watch's loading text repeats until an answer comes: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        // PairedDevice is used through static calls, so it is reset before each test; otherwise
        // pairings and sent messages from earlier tests would be seen.
        PairedDevice.reset();
        // Only the tests with a phone side fetch the feed, but every test gets the server and the
        // Near station.
        server = Apps.feeds(folder.getRoot());
        Apps.feed(folder.getRoot(), Apps.NEW_YORK, "{\"stationBeanList\":["
                + Apps.longStation("Near", 3, 9, 40.714, -74.006) + "]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MessageEvent sent(String path) {
        // Waits until a message on the path has been sent, then returns the latest one: reduce
        // keeps the second of each pair, so repeated sends yield the last.
        Apps.waitUntil(() -> PairedDevice.sent().stream().anyMatch(event -> event.getPath().equals(path)));
        return PairedDevice.sent().stream().filter(event -> event.getPath().equals(path)).reduce((a, b) -> b).get();
    }

    private long sentCount(String path) {
        // Counts without waiting, so it reports only what has been sent so far.
        return PairedDevice.sent().stream().filter(event -> event.getPath().equals(path)).count();
    }

    private void startWatch() {
        // The watch sends its first /find/bikes as it starts, which the watch tests check right
        // after this.
        watch = Robolectric.buildActivity(FindBikeActivity.class, Apps.launcher()).setup().get();
        Apps.idle();
    }

    private String loadingText() {
        return ((TextView) watch.findViewById(R.id.loadingText)).getText().toString();
    }

    private int ring() throws Exception {
        // Reads the private ringAnimator field by reflection, so renaming it breaks these tests.
        Field field = FindBikeActivity.class.getDeclaredField("ringAnimator");
        field.setAccessible(true);
        return ((ColorRingAnimator) field.get(watch)).getTargetValue();
    }

    /** Lets the ring's animations end. */
    private void settle() {
        // A fixed 150 rounds of idling, called before each tap on the ring in the error test.
        for (int frame = 0; frame < 150; frame++) {
            Apps.idle();
        }
    }

    /** This build's phone side, paired with a watch, at a location in New York. */
    private void startPhoneSide() {
        Apps.grantLocation();
        Apps.setLocation(40.7128, -74.006);
        // Pairs with a node named watch, the id that the phone's answers are checked against.
        PairedDevice.pair("watch");
        // create() alone is used: the service is neither started nor bound, and the tests reach it
        // only through PairedDevice.
        Robolectric.buildService(BikeFinderWearListener.class).create();
    }

    @Test
    public void phoneAnswersWatchSearchesWithStationsOrAnError() throws Exception {
        startPhoneSide();

        // An empty payload is enough for a search request.
        PairedDevice.send("/find/bikes", new byte[0]);
        MessageEvent found = sent("/found/bikes");
        assertEquals("watch", found.getSourceNodeId());
        // The answer is a JSON array, and its first object's s holds the nearest station's name.
        assertEquals("Near", new JSONArray(new String(found.getData())).getJSONObject(0).getString("s"));

        // With no feed covering the new location, the next answer is an /error whose bytes are the
        // not-in-area message.
        Apps.setLocation(64.1, -21.9);
        PairedDevice.send("/find/bikes", new byte[0]);
        assertEquals(context.getString(R.string.not_share_area_error), new String(sent("/error").getData()));
    }

    @Test
    public void phoneOfflineAnswersWatchSearchesWithTheConnectionError() throws Exception {
        startPhoneSide();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        PairedDevice.send("/find/bikes", new byte[0]);
        MessageEvent error = sent("/error");
        assertEquals("watch", error.getSourceNodeId());
        assertEquals(context.getString(R.string.no_connection), new String(error.getData()));

        // With the network restored, the next search succeeds, so the connection error is not kept
        // between searches.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        PairedDevice.send("/find/bikes", new byte[0]);
        assertEquals("watch", sent("/found/bikes").getSourceNodeId());
    }

    @Test
    public void dismissalFromTheWatchClearsPhoneNotificationsAndIsBroadcast() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted first, so the dismiss message has something to clear.
        notifications.notify(1, new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_bike).build());
        PairedDevice.pair("watch");
        Robolectric.buildService(BikeFinderWearListener.class).create();

        PairedDevice.send("/notification/dismiss", new byte[0]);
        Apps.idle();
        assertEquals(0, shadowOf(notifications).size());
        // The dismissal is also broadcast under this action, as the first broadcast the
        // application sent.
        assertEquals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void watchShowsThePhonesStationsAndPagesThroughThem() throws Exception {
        PairedDevice.pair("phone", "find_stations");
        startWatch();
        assertEquals(context.getString(R.string.loading_text), loadingText());
        // The watch's launch search went to the paired node phone.
        assertEquals("phone", sent("/find/bikes").getSourceNodeId());

        // STATIONS arrives as the phone's answer: three stations give three dots, and the first
        // page, A, gives 25.
        PairedDevice.send("/found/bikes", STATIONS.getBytes());
        Apps.idle();
        GridViewPager pager = watch.findViewById(R.id.pager);
        DotsPageIndicator dots = watch.findViewById(R.id.pagerIndicator);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, dots.getDotCount());
        assertEquals(25, ring());

        long time = SystemClock.uptimeMillis();
        // A drag from x 250 to x 50 over 100 ms is a left swipe, moving the pager to the next
        // page, B.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        Apps.idle();
        assertEquals(1, dots.getSelectedDot());
        // B's 4 and 1 give 4 of 5, a ring of 80.
        assertEquals(80, ring());
    }

    @Test
    public void watchShowsErrorsAndTheRingSearchesAgain() {
        PairedDevice.pair("phone", "find_stations");
        startWatch();
        sent("/find/bikes");
        // An /error payload is shown verbatim in the loading text.
        PairedDevice.send("/error", "Out of range".getBytes());
        Apps.idle();
        assertEquals("Out of range", loadingText());

        settle();
        // Tapping the ring image sends a second search to the phone.
        watch.findViewById(R.id.imageView).performClick();
        Apps.idle();
        assertEquals(2, sentCount("/find/bikes"));
        // A /found/bikes answer that is not JSON shows the unknown-error string instead.
        PairedDevice.send("/found/bikes", "not json".getBytes());
        Apps.idle();
        assertEquals(context.getString(R.string.unknown_error), loadingText());

        // The phone found before is gone: sending fails.
        settle();
        PairedDevice.unpair();
        watch.findViewById(R.id.imageView).performClick();
        Apps.idle();
        Apps.waitUntil(() -> loadingText().equals(context.getString(R.string.unknown_error)));
        // No new /find/bikes is recorded after the failed send.
        assertEquals(2, sentCount("/find/bikes"));
    }

    @Test
    public void watchPairedWithThisBuildsPhoneSideShowsTheStationsItFound() throws Exception {
        Apps.grantLocation();
        Apps.setLocation(40.7128, -74.006);
        PairedDevice.pair("phone", "find_stations");
        // Every message either side sends is delivered back as received, so the watch's
        // /find/bikes reaches the phone listener and its /found/bikes reaches the watch.
        PairedDevice.setSentListener(event -> PairedDevice.send(event.getPath(), event.getData()));
        Robolectric.buildService(BikeFinderWearListener.class).create();
        startWatch();

        View pager = watch.findViewById(R.id.pager);
        Apps.waitUntil(() -> pager.getVisibility() == View.VISIBLE);
        // The first page's stationName reads Near, and its 3 of 12 gives 25.
        assertEquals("Near", ((TextView) watch.findViewById(R.id.stationName)).getText().toString());
        assertEquals(25, ring());
    }

    @Test
    public void watchNotificationShowsOpensTheAppAndDismissesBothWays() throws Exception {
        PairedDevice.pair("phone", "dismiss_notifications");
        // The controller is kept so the notification's delete intent can later be delivered to
        // this same service.
        ServiceController<MessageListener> listener = Robolectric.buildService(MessageListener.class).create();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The payload is one station object: s becomes the title, and ba and da fill
        // notification_text as 3 and 9.
        PairedDevice.send("/notification", "{\"s\":\"Near\",\"ba\":3,\"da\":9}".getBytes());
        Apps.idle();
        // The notification is posted under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Near", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(String.format(context.getString(R.string.notification_text), 3, 9),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first wearable action's pending intent wraps an intent that opens FindBikeActivity.
        Intent open = shadowOf(new NotificationCompat.WearableExtender(notification).getActions().get(0)
                .getActionIntent()).getSavedIntent();
        assertEquals(FindBikeActivity.class.getName(), open.getComponent().getClassName());

        // A dismiss from the phone removes the watch's notification.
        PairedDevice.send("/notification/dismiss", new byte[0]);
        Apps.idle();
        assertEquals(0, shadowOf(notifications).size());

        // Delivering the notification's delete intent to the service makes the watch send
        // /notification/dismiss, and the recorded message carries the node id phone.
        listener.withIntent(shadowOf(notification.deleteIntent).getSavedIntent()).startCommand(0, 1);
        assertTrue(sent("/notification/dismiss").getSourceNodeId().equals("phone"));
    }
}
