/*
 * Tests the phone app's alarm path end to end through its broadcast receiver, AlarmManager, the
 * storage tasks and the paired watch. Feeds are served from a temporary folder and the device
 * location is set. Alarms are stored and then either rung through AlarmManager or fired by a
 * direct broadcast, and the tests read the posted notification, the messages sent to the watch,
 * and the trigger times left in AlarmManager. The auto-update preference and the active network
 * decide whether a fired alarm leaves behind a temporary alarm that re-posts a few seconds later.
 * Every test drains background tasks on teardown so none finishes inside the next one.
 */
package com.weldeno.bikefinder;

import static com.weldeno.bikefinder.Alarms.NONE;
import static com.weldeno.bikefinder.Alarms.alarm;
import static com.weldeno.bikefinder.Alarms.next;
import static com.weldeno.bikefinder.Alarms.only;
import static com.weldeno.bikefinder.Alarms.show;
import static com.weldeno.bikefinder.Alarms.store;
import static com.weldeno.bikefinder.Alarms.stored;
import static com.weldeno.bikefinder.Alarms.temps;
import static com.weldeno.bikefinder.Alarms.trigger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.PairedDevice;
import com.weldeno.bikefinder.mobile.MainActivity;
import com.weldeno.bikefinder.mobile.alarm.Alarm;
import com.weldeno.bikefinder.mobile.services.AlarmReceiver;
import com.weldeno.bikefinder.mobile.services.BikeFinderWearListener;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmDeleteTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmLoadTask;
import com.weldeno.bikefinder.mobile.services.alarm.AlarmUpdateTask;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A fired alarm, boot, notification tap and dismissal, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * A fresh folder per test holds the feed files that the feed server answers from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = Apps.context();
    private FeedServer server;

    @Before
    public void setUp() {
        // Clears pairing and sent messages so that sent().get(0) in each test is that test's own
        // first message.
        PairedDevice.reset();
    }

    @After
    public void tearDown() {
        // Drains queued AsyncTasks before the feed server stops, so a late task does not reach a
        // stopped server or a later test.
        Apps.finishTasks();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The preferences version is written along with the setting. The tests below show that "0"
     * never auto-updates, "1" auto-updates on Wi-Fi only, and "2" auto-updates on any connected
     * network.
     */
    private void autoUpdate(String setting) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_prefsVersion", 1)
                .putString("pref_autoUpdateNotifications", setting).commit();
    }

    /**
     * Sends straight to AlarmReceiver with the alarm's id, without going through AlarmManager, so
     * the alarm need not be scheduled first.
     */
    private void fire(Alarm alarm) {
        context.sendBroadcast(new Intent("com.weldeno.intent.action.NOTIFY_BIKES")
                .setClass(context, AlarmReceiver.class).putExtra("alarm_id", alarm.getAlarmId()));
    }

    /** Title and text of notification 1, once posted. */
    private String notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting happens after a background feed load, so the looper is run until notification id
        // 1 exists.
        Apps.waitUntil(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void firedAlarmPostsNearestStationAndReschedules() throws Exception {
        server = Apps.feeds(folder.getRoot());
        // Near is about 0.0012 degrees of latitude from the location and Far about 0.087, so the
        // notification must name Near.
        Apps.feed(folder.getRoot(), Apps.NEW_YORK, "{\"stationBeanList\":["
                + Apps.longStation("Far", 5, 5, 40.80, -74.0) + ","
                + Apps.longStation("Near", 3, 9, 40.714, -74.006) + "]}");
        Apps.setLocation(40.7128, -74.006);
        PairedDevice.pair("watch", "receive_notifications");
        autoUpdate("2");
        Alarm once = store(alarm(0, 7, 30, true, false, NONE));
        Alarm weekdays = store(alarm(0, 8, 0, true, true, Alarms.WEEKDAYS));
        // Both alarms must be armed in AlarmManager, because ring() finds the pending intent by
        // the alarm id.
        AlarmReceiver.scheduleAll(context, stored());

        // Taken before ringing, so it bounds the moment the temporary alarm is scheduled.
        long before = System.currentTimeMillis();
        Alarms.ring(once.getAlarmId());
        assertEquals("Near / 3 bikes, 9 docks", notification());
        assertEquals("/notification", PairedDevice.sent().get(0).getPath());
        // With setting "2" and a watch that receives notifications, the fired alarm stores one
        // temporary alarm and arms it.
        Apps.waitUntil(() -> temps().size() == 1 && trigger(temps().get(0).getAlarmId()) > 0);
        long temp = trigger(temps().get(0).getAlarmId());
        // trigger() floors to the second, so the lower bound floors too: before = 12_345 ms gives
        // 12_000 + 10_000 = 22_000.
        assertTrue(temp >= before / 1000 * 1000 + 10_000 && temp <= System.currentTimeMillis() + 10_000);
        // A one-time alarm is disabled in storage once it fires, and it stays out of AlarmManager.
        assertFalse(stored(once.getAlarmId()).isEnabled());
        assertEquals(0, trigger(once.getAlarmId()));

        Alarms.ring(weekdays.getAlarmId());
        Apps.waitUntil(() -> trigger(weekdays.getAlarmId()) > 0);
        // A repeating alarm re-arms itself for the next weekday at 8:00; Calendar days 2 to 6 are
        // Monday to Friday.
        assertEquals(next(8, 0, 2, 3, 4, 5, 6), trigger(weekdays.getAlarmId()));
    }

    @Test
    public void firedAlarmOutsideEveryShareAreaPostsTheError() throws Exception {
        server = Apps.feeds(folder.getRoot());
        // An empty program list together with a (0, 0) fix leaves no share area that contains the
        // device.
        Apps.feed(folder.getRoot(), "publicapi.bcycle.com/api/1.0/ListPrograms", "[]");
        Apps.setLocation(0, 0);

        fire(store(alarm(0, 7, 30, true, false, NONE)));
        assertEquals("No stations found / You are not in a bike share area.", notification());
    }

    @Test
    public void bootCompletedSchedulesEveryEnabledAlarm() {
        Alarm once = store(alarm(0, 7, 30, true, false, NONE));
        Alarm off = store(alarm(0, 9, 0, false, false, NONE));

        // The boot broadcast reaches the app's boot receiver, which reloads the stored alarms in a
        // background task.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Apps.waitUntil(() -> trigger(once.getAlarmId()) > 0);
        assertEquals(next(7, 30), trigger(once.getAlarmId()));
        assertEquals(0, trigger(off.getAlarmId()));
        // No alarm with id 1 is armed; in ScheduleTest, id 1 is the fresh install's weekday alarm,
        // which starts off.
        assertEquals(0, trigger(1));
    }

    @Test
    public void tapOpensTheAppAndDismissalStopsAutoUpdatesUntilARegularAlarm() {
        PairedDevice.pair("watch", "dismiss_notifications");
        autoUpdate("2");
        // The tap broadcast opens MainActivity and starts the wear listener with the dismiss
        // action.
        context.sendBroadcast(new Intent("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED"));
        Apps.idle();

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        Intent service = app.getNextStartedService();
        assertEquals(BikeFinderWearListener.class.getName(), service.getComponent().getClassName());
        assertEquals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION", service.getAction());
        // Robolectric only records started services, so the recorded intent is delivered to a
        // newly built service by hand.
        Robolectric.buildService(BikeFinderWearListener.class, service).create().startCommand(0, 1);
        Apps.idle();
        assertEquals("/notification/dismiss", PairedDevice.sent().get(0).getPath());

        // A stored temporary alarm 10 seconds out. Firing a fresh object with the same id reaches
        // the receiver just as AlarmManager would.
        long temp = store(Alarms.temp(0, 10)).getAlarmId();
        Alarm regular = store(alarm(0, 8, 0, true, true, Alarms.WEEKDAYS));
        fire(Alarms.temp(temp, 10));
        Apps.waitUntil(() -> stored(temp) == null);
        // After a dismissal, a firing temporary alarm deletes itself and leaves no successor,
        // which stops the updates.
        assertTrue(temps().isEmpty());

        fire(regular);
        // A regular alarm firing starts auto-updates again with a new temporary alarm.
        Apps.waitUntil(() -> temps().size() == 1);
    }

    @Test
    @Config(qualifiers = "en-rGB") // weeks start on Monday
    public void nextTriggerTimesOfOneTimeRepeatingAndTemporaryAlarms() {
        Calendar now = Calendar.getInstance();
        // Wraps at midnight: at 23:40 later is 0 and earlier is 22.
        int later = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        int earlier = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        int minute = now.get(Calendar.MINUTE);
        int today = now.get(Calendar.DAY_OF_WEEK);

        long before = System.currentTimeMillis();
        // These alarms are scheduled only, never stored, so ids 1 to 8 are just the alarm_id
        // extras that trigger() matches on.
        AlarmReceiver.scheduleAll(context, Arrays.asList(
                alarm(1, later, minute, true, false, NONE),
                alarm(2, earlier, minute, true, false, NONE),
                alarm(3, earlier, minute, true, true, only(today)),
                alarm(4, later, minute, true, true, only(Calendar.SUNDAY)),
                alarm(5, later, minute, true, true, only(Calendar.SATURDAY)),
                alarm(6, later, minute, false, true, Alarms.WEEKDAYS),
                Alarms.temp(7, 30),
                alarm(8, later, minute, true, true, NONE)));
        assertEquals(next(later, minute), trigger(1));
        assertEquals(next(earlier, minute), trigger(2));
        // The repeating alarm for today at an hour already passed expects the same weekday, as
        // next() computes it.
        assertEquals(next(earlier, minute, today), trigger(3));
        assertEquals(next(later, minute, Calendar.SUNDAY), trigger(4));
        assertEquals(next(later, minute, Calendar.SATURDAY), trigger(5));
        // Disabled alarms are never armed, even when they repeat.
        assertEquals(0, trigger(6));
        // A temporary alarm fires its seconds after scheduling, bounded like the 10-second case
        // above.
        assertTrue(trigger(7) >= before / 1000 * 1000 + 30_000 && trigger(7) <= System.currentTimeMillis() + 30_000);
        assertEquals(0, trigger(8)); // repeating with no day: not armed until a day is chosen
    }

    @Test
    public void databaseRoundTripAndUpgradeFromVersion3() throws Exception {
        // Builds the version-3 schema by hand, with no second or temp column, so the app's first
        // open must upgrade it.
        SQLiteDatabase db = context.openOrCreateDatabase("Bikefinder.db", 0, null);
        db.execSQL("CREATE TABLE ALARM (_id INTEGER PRIMARY KEY, HOUR INTEGER NOT NULL, MINUTE INTEGER NOT NULL,"
                + " IS_ENABLED INTEGER DEFAULT 0, IS_REPEATING INTEGER DEFAULT 0, IS_SELECTED INTEGER DEFAULT 0,"
                + " DAYS_REPEATING TEXT)");
        db.execSQL("INSERT INTO ALARM (HOUR, MINUTE, IS_ENABLED, IS_REPEATING, DAYS_REPEATING) VALUES (?, ?, ?, ?, ?)",
                new Object[] {6, 45, 1, 1, "1,0,0,0,0,0,1"});
        db.setVersion(3);
        db.close();
        // The upgraded row keeps its fields, and the new fields read as second 0, not selected and
        // not temp.
        assertEquals("6:45:00 enabled repeating 1,0,0,0,0,0,1", show(stored().get(0)));

        Alarm alarm = alarm(0, 23, 59, false, true, "0,0,1,0,0,1,0");
        alarm.setSecond(20);
        alarm.setSelected(true);
        // Inserted with second 20 and selected, and then every field is changed before the update,
        // so the round trip covers them all.
        long id = store(alarm).getAlarmId();
        alarm.setHour(5);
        alarm.setEnabled(true);
        alarm.setTemp(true);
        new AlarmUpdateTask(context).execute(alarm);
        List<Alarm> loaded = new ArrayList<>();
        // The tasks run one at a time in order, so this load sees the update queued just before
        // it.
        new AlarmLoadTask(context, loaded::add).execute(id);
        Apps.waitUntil(() -> !loaded.isEmpty());
        assertEquals("5:59:20 enabled repeating selected temp 0,0,1,0,0,1,0", show(loaded.get(0)));

        new AlarmDeleteTask(context).execute(alarm);
        // Only the row from the version-3 table remains.
        assertEquals(1, stored().size());
        // A deleted alarm loads as nothing, and the listener is not told.
        assertNull(new AlarmLoadTask(context, loaded::add).execute(id).get());
        Apps.idle();
        // Still the single alarm loaded earlier.
        assertEquals(1, loaded.size());
    }

    /** Fires a new one-time alarm on the network and tells whether it stored a temporary alarm. */
    private boolean autoUpdates(String setting, Integer networkType) {
        autoUpdate(setting);
        // A null type means no active network at all; otherwise the network is connected with the
        // given type.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                networkType == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        networkType, 0, true, NetworkInfo.State.CONNECTED));
        int temps = temps().size();
        Alarm alarm = store(alarm(0, 7, 30, true, false, NONE));
        fire(alarm);
        // The alarm being disabled shows the receiver has handled it; the count of temporary
        // alarms is compared only after that.
        Apps.waitUntil(() -> !stored(alarm.getAlarmId()).isEnabled());
        return temps().size() > temps;
    }

    @Test
    public void autoUpdateNeedsTheSettingAndAFittingNetwork() {
        assertFalse(autoUpdates("0", ConnectivityManager.TYPE_WIFI));
        assertFalse(autoUpdates("1", ConnectivityManager.TYPE_MOBILE));
        assertTrue(autoUpdates("1", ConnectivityManager.TYPE_WIFI));
        assertTrue(autoUpdates("2", ConnectivityManager.TYPE_MOBILE));
        assertFalse(autoUpdates("2", null));
    }
}
