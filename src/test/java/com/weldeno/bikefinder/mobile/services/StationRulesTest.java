/*
 * Checks under Robolectric how StationFinder.findNearestStations filters and ranks stations, how
 * StationXmlParser turns an XML feed into short-key JSON, and how UrlBikeShareSource and
 * BCycleSource pick the nearest program within twenty miles. Each position comes from at(), which
 * makes it the gps provider's last known location before the call under test runs. Station feeds
 * are built in memory, while BCycle feeds are written as files under the temporary folder that a
 * FeedServer is started on.
 */
package com.weldeno.bikefinder.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.weldeno.bikefinder.mobile.sources.BCycleSource;
import com.weldeno.bikefinder.mobile.sources.UrlBikeShareSource;

import feedserver.FeedServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the searches rest on: station order and filters, feed parsing, program choice. */
@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stamps the location with the current time and simulates it on the application context's
     * shadow LocationManager, which is where the fused location stub looks for the newest last
     * known location.
     */
    private Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }

    /**
     * Longitude is always 0, so seen from (0, 0) a station's distance follows its latitude alone.
     */
    private static JSONObject station(String name, int bikes, int docks, double latitude) throws Exception {
        return new JSONObject().put("s", name).put("ba", bikes).put("da", docks).put("la", latitude).put("lo", 0.0);
    }

    @Test
    public void nearestStationsMeetingTheThresholdComeFirstUpToTheCountShown() throws Exception {
        // commit() writes at once, so the first search already sees a threshold of 2 and a count
        // of 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_thresholdInt", 2).putInt("pref_stationsToShowInt", 2).commit();
        at(0, 0);
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        // The stub client connects at once, so it is already connected when it is handed to the
        // finder.
        client.blockingConnect(30, TimeUnit.SECONDS);
        JSONObject feed = new JSONObject().put("stations", new JSONArray()
                .put(station("Third", 5, 1, 0.03)).put(station("Low", 1, 9, 0.01))
                .put(station("Fourth", 9, 9, 0.04)).put(station("Second", 2, 0, 0.02)));

        // Low (1 bike) fails the threshold of 2 and Second (exactly 2) passes, so the threshold is
        // inclusive. By latitude the rest run Second 0.02, Third 0.03, Fourth 0.04, and the count
        // of 2 drops Fourth.
        JSONArray bikes = StationFinder.findNearestStations(feed, client, context, true, "json_short");
        assertEquals(2, bikes.length());
        assertEquals("Second", bikes.getJSONObject(0).getString("s"));
        assertEquals("Third", bikes.getJSONObject(1).getString("s"));
        // A station as far away as another is kept too, after it.
        feed.getJSONArray("stations").put(station("Twin", 2, 0, 0.02));
        // Twin shares 0.02 with Second and was added after it, so it takes place 1 and pushes
        // Third out.
        assertEquals("Twin", StationFinder.findNearestStations(feed, client, context, true, "json_short")
                .getJSONObject(1).getString("s"));
        // For docks only Low and Fourth have 2 or more free, so Low at 0.01 leads; under the xml
        // format its latitude still reads back unchanged.
        JSONArray docks = StationFinder.findNearestStations(feed, client, context, false, "xml");
        assertEquals("Low", docks.getJSONObject(0).getString("s"));
        assertEquals(0.01, docks.getJSONObject(0).getDouble("la"), 1e-9);
    }

    @Test
    public void xmlFeedsBecomeShortKeyStationsSkippingUnknownElements() throws Exception {
        String xml = "<?xml version=\"1.0\"?><stations><version>2</version><station><id>4</id>"
                + "<name>Dupont</name><extra><a>1</a></extra><lat>38.9</lat><long>-77.04</long>"
                + "<nbBikes>6</nbBikes><nbEmptyDocks/></station><station><name/></station></stations>";
        // Neither the version element nor the nested extra element becomes a station. An empty
        // nbEmptyDocks gives 0 docks, and an empty name gives an empty string.
        JSONArray stations = new StationXmlParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getJSONArray("stations");

        assertEquals(2, stations.length());
        JSONObject dupont = stations.getJSONObject(0);
        assertEquals("Dupont", dupont.getString("s"));
        assertEquals(6, dupont.getInt("ba"));
        assertEquals(0, dupont.getInt("da"));
        assertEquals(-77.04, dupont.getDouble("lo"), 1e-9);
        assertEquals("", stations.getJSONObject(1).getString("s"));
    }

    @Test
    public void programsMoreThanTwentyMilesAwayAreNotNearest() throws Exception {
        // New York's center in the asset is 40.7128, -74.0060; 0.28 degrees north is 19.3 miles.
        UrlBikeShareSource asset = new UrlBikeShareSource(context);
        assertEquals(1001, asset.findNearest(at(40.9928, -74.006)).getInt("ProgramId"));
        // Here the gap is 0.30 degrees, about 20.7 miles, so no program is offered.
        assertNull(asset.findNearest(at(41.0128, -74.006)));

        FeedServer server = FeedServer.start(folder.getRoot().toPath()).useAsProxy();
        try {
            // Files lie at host and path under the server's root: ListPrograms in api/1.0, and one
            // kiosk list per program id in ListProgramKiosks.
            File api = new File(folder.getRoot(), "publicapi.bcycle.com/api/1.0/ListProgramKiosks");
            api.mkdirs();
            Files.write(new File(api.getParentFile(), "ListPrograms").toPath(), ("["
                    + "{\"ProgramId\":1,\"MapCenter\":{\"Latitude\":30.0,\"Longitude\":-90.0}},"
                    + "{\"ProgramId\":2,\"MapCenter\":{\"Latitude\":40.0,\"Longitude\":-90.0}}]").getBytes());
            // Each program's only kiosk lies at (0, 0), far from both map centers, so the asserts
            // below show that a program is chosen by its MapCenter distance.
            String kiosk = "[{\"Name\":\"K\",\"Status\":\"%s\",\"BikesAvailable\":1,\"DocksAvailable\":1,"
                    + "\"Location\":{\"Latitude\":0,\"Longitude\":0}}]";
            Files.write(new File(api, "1").toPath(), String.format(kiosk, "Active").getBytes());
            Files.write(new File(api, "2").toPath(), String.format(kiosk, "Unavailable").getBytes());
            BCycleSource bCycle = new BCycleSource(context);

            // A program whose kiosks are all inactive is not offered, even when it is nearest.
            assertNull(bCycle.findNearest(at(40.0, -90.0)));
            // Program 1's center is 0.28 degrees south, about 19.3 miles, and its kiosk is Active.
            // At 30.30 the gap is 20.7 miles and nothing is returned.
            JSONObject program = bCycle.findNearest(at(30.28, -90.0));
            assertEquals(1, program.getInt("ProgramId"));
            assertEquals("bcycle", program.getString("format"));
            assertNull(bCycle.findNearest(at(30.30, -90.0)));
        } finally {
            // Stops the server even when an assert has failed.
            server.stop();
        }
    }
}
