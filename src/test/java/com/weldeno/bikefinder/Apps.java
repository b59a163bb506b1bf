/*
 * Gives the Robolectric tests shared helpers for the application context, the location permission
 * and fix, the feed files served through the proxy, and the launcher intent. Its main part is
 * waiting. idle advances the main looper by one frame, waitUntil alternates idling with short
 * sleeps until a condition holds or ten seconds pass, and finishTasks uses waitUntil to drain the
 * serial AsyncTask queue across three rounds.
 */
package com.weldeno.bikefinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: device location, feed files, launcher intent and waiting for background tasks. */
final class Apps {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantLocation() {
        // The apps check for fine location before reading a fix.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Sets a fresh GPS fix as the device's location. */
    static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time, so it reads as new however the app judges its age.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Starts the feed stand-in on the folder and points the JVM's proxy settings at it. */
    static FeedServer feeds(File root) throws Exception {
        // After this, the JVM's HTTP traffic goes to the feed server, which answers with the files
        // under root.
        return FeedServer.start(root.toPath()).useAsProxy();
    }

    /** Writes a feed file for the URL's host and path under the feed stand-in's folder. */
    static void feed(File root, String hostAndPath, String content) throws IOException {
        // The file path mirrors host plus path, e.g.
        // root/feeds.citibikenyc.com/stations/stations.json for NEW_YORK.
        File file = new File(root, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** One json_long station. */
    static String longStation(String name, int bikes, int docks, double latitude, double longitude) {
        // Names go in unescaped, so they must not contain a quote.
        return "{\"stationName\":\"" + name + "\",\"availableBikes\":" + bikes + ",\"availableDocks\":" + docks
                + ",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
    }

    static final String NEW_YORK = "feeds.citibikenyc.com/stations/stations.json";

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper for one frame's time. */
    static void idle() {
        // 16 ms is about one frame at 60 frames per second; posts due within that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Waits for the AsyncTasks started so far (they run one at a time, in order) and for the tasks
     * their results start, so none ends in a later test.
     */
    static void finishTasks() {
        // Each round queues an empty task behind everything already queued, and it completes only
        // after those tasks finish. Three rounds also cover tasks started from results two levels
        // deep.
        for (int round = 0; round < 3; round++) {
            boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    done[0] = true;
                }
            }.execute();
            waitUntil(() -> done[0]);
        }
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    static void waitUntil(BooleanSupplier condition) {
        // Ten seconds in nanoTime, which does not jump when the wall clock is changed.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Idles before checking, because results and callbacks are delivered on the main
            // looper, which only advances here.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives the background task threads time to run between looper turns.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Thrown when the condition still fails after ten seconds.
        throw new AssertionError("condition not reached");
    }
}
