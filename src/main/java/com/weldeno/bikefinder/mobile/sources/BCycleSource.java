/*
 * Finds BCycle bike-share programs through the public BCycle API and returns station data as JSON.
 * getPrograms fetches the program list, then requests each program's kiosks and keeps only
 * programs with at least one active kiosk, so it makes one extra request per program.
 * getProgramStations reduces each active kiosk to coordinates, name, and bike and dock counts
 * under a "stations" key. findNearest picks the program whose MapCenter is closest and returns it
 * tagged with format "bcycle", or null when that center is more than 20 miles away.
 */
package com.weldeno.bikefinder.mobile.sources;

import android.content.Context;
import android.location.Location;

import com.weldeno.bikefinder.mobile.services.StationFinder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCycleSource extends BikeShareSource {
    public BCycleSource(Context context) { super(context); }

    /**
     * Kiosks whose Status is anything but exactly "Active" are dropped. Location is read before
     * the Status check, so a kiosk without one throws JSONException even if it is inactive.
     */
    private static JSONArray convertKiosks(JSONArray rawKiosks) throws JSONException {
        JSONArray convertedKiosks = new JSONArray();
        for (int i = 0; i < rawKiosks.length(); i++) {
            JSONObject kiosk = rawKiosks.getJSONObject(i);
            JSONObject location = kiosk.getJSONObject("Location");
            if (kiosk.getString("Status").equals("Active")) {
                JSONObject newKiosk = new JSONObject();
                newKiosk.put("Latitude", location.getDouble("Latitude"));
                newKiosk.put("Longitude", location.getDouble("Longitude"));
                newKiosk.put("Name", kiosk.getString("Name"));
                newKiosk.put("BikesAvailable", kiosk.getInt("BikesAvailable"));
                newKiosk.put("DocksAvailable", kiosk.getInt("DocksAvailable"));
                convertedKiosks.put(newKiosk);
            }
        }
        return convertedKiosks;
    }

    public JSONArray getPrograms() throws IOException, JSONException {
        InputStream inputStream = null;
        try {
            URL url = new URL("https://publicapi.bcycle.com/api/1.0/ListPrograms");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("ApiKey","YOUR_BCYCLE_API_KEY");
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream());
            // Lines are joined without separators; newlines between JSON tokens are only
            // whitespace, so parsing is unaffected.
            Scanner s = new Scanner(inputStream);
            StringBuilder responseText = new StringBuilder();
            while (s.hasNextLine()) {
                responseText.append(s.nextLine());
            }
            // The body must be a top-level JSON array; a JSON object here throws JSONException.
            JSONArray allPrograms = new JSONArray(responseText.toString());
            JSONArray filteredPrograms = new JSONArray();
            for (int i = 0; i < allPrograms.length(); i++) {
                JSONObject program = allPrograms.getJSONObject(i);
                // A failure fetching any one program's kiosks propagates and aborts the whole
                // listing.
                JSONObject stationsRaw = getProgramStations(program.getInt("ProgramId"));
                JSONArray stations = stationsRaw.getJSONArray("stations");
                if (stations.length() > 0) {
                    filteredPrograms.put(program);
                }
            }
            return filteredPrograms;
        }
        finally {
            // Only the program-list stream is closed here; each getProgramStations call closes its
            // own.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    @Override
    public JSONObject getProgramStations(int programId) throws IOException, JSONException {
        InputStream inputStream = null;
        JSONObject jStations = new JSONObject();
        try {
            URL url = new URL("https://publicapi.bcycle.com/api/1.0/ListProgramKiosks/"+programId);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("ApiKey","YOUR_BCYCLE_API_KEY");
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream());
            Scanner s = new Scanner(inputStream);
            StringBuilder responseText = new StringBuilder();
            while (s.hasNextLine()) {
                responseText.append(s.nextLine());
            }
            // For example, three kiosks with one inactive yield {"stations": [two objects]}.
            jStations.put("stations", convertKiosks(new JSONArray(responseText.toString())));
            return jStations;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    @Override
    public JSONObject findNearest(Location currentLocation) throws IOException, JSONException {
        double nearestDistance = 0.0D;
        JSONObject nearestProgram = null;

        JSONArray programs = getPrograms();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            JSONObject programCenter = program.getJSONObject("MapCenter");
            double programDistance = StationFinder.distanceMiles(currentLocation.getLatitude(), currentLocation.getLongitude(), programCenter.getDouble("Latitude"), programCenter.getDouble("Longitude"));

            // Since nearestProgram starts null, the first program is always taken. With <=, a
            // later program at an equal distance replaces an earlier one.
            if (nearestProgram == null || programDistance <= nearestDistance) {
                nearestDistance = programDistance;
                nearestProgram = program;
            }
        }

        // The 20-mile limit applies to the program's map center, not to its stations. For example,
        // a center 19.5 miles away is returned even if every kiosk is farther. The "format" key is
        // added to the object taken from getPrograms.
        if (nearestProgram != null && nearestDistance <= 20D) {
            nearestProgram.put("format", "bcycle");
            return nearestProgram;
        }
        else {
            return null;
        }
    }
}
