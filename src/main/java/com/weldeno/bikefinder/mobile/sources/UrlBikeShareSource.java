/*
 * Serves bike-share programs listed in the bundled asset bikeshare_urls.json. Each entry has a
 * ProgramId, a url, a format and a list of centers. The list is read once and cached for the
 * object's lifetime. findNearest measures the location against every center of every program and
 * returns the program owning the closest center, or null beyond 20 miles. getProgramStations finds
 * the program by id and downloads its feed, parsing XML with StationXmlParser and any other format
 * as a JSON object.
 */
package com.weldeno.bikefinder.mobile.sources;

import android.content.Context;
import android.location.Location;

import com.weldeno.bikefinder.mobile.services.StationFinder;
import com.weldeno.bikefinder.mobile.services.StationXmlParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class UrlBikeShareSource extends BikeShareSource {
    /**
     * Null until the first getUrls call and never reloaded afterwards.
     */
    private JSONArray cachedUrls;

    public UrlBikeShareSource(Context context) { super(context); }

    /**
     * Expects a top-level JSON object, unlike the array read by loadUrlList.
     */
    private JSONObject parseStream(InputStream inputStream) throws JSONException {
        Scanner s = new Scanner(inputStream);
        StringBuilder responseText = new StringBuilder();
        while (s.hasNextLine()) {
            responseText.append(s.nextLine());
        }
        return new JSONObject(responseText.toString());
    }

    private JSONObject fetchJson(String urlString, boolean isXml) throws IOException, JSONException, XmlPullParserException {
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (isXml) {
                // The XML branch passes the raw stream to the parser without buffering.
                inputStream = connection.getInputStream();
                return new StationXmlParser().parse(inputStream);
            }
            else {
                inputStream = new BufferedInputStream(connection.getInputStream());
                return parseStream(inputStream);
            }
        }
        finally {
            // The finally block runs after the return expression, so the stream closes only once
            // parsing has finished.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private JSONArray loadUrlList() throws IOException, JSONException {
        InputStream inputStream = context.getAssets().open("bikeshare_urls.json");
        try {
            Scanner s = new Scanner(inputStream);
            StringBuilder responseText = new StringBuilder();
            while(s.hasNextLine()) {
                responseText.append(s.nextLine());
            }
            return new JSONArray(responseText.toString());
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * Linear scan in which the first entry with a matching ProgramId wins; an unknown id gives
     * null.
     */
    private JSONObject findProgram(int programId) throws IOException, JSONException {
        JSONArray urlList = getUrls();
        for (int i = 0; i < urlList.length(); i++) {
            JSONObject program = urlList.getJSONObject(i);
            if (program.getInt("ProgramId") == programId) {
                return program;
            }
        }
        return null;
    }

    public JSONArray getUrls() throws IOException, JSONException {
        if (cachedUrls == null) {
            cachedUrls = loadUrlList();
        }
        return cachedUrls;
    }

    @Override
    public JSONObject getProgramStations(int programId) throws IOException, JSONException {
        JSONObject program = findProgram(programId);
        if (program != null) {
            try {
                // Only the exact format "xml" selects the XML parser, and any other value is read
                // as JSON. A missing url or format key throws JSONException.
                return fetchJson(program.getString("url"), program.getString("format").equals("xml"));
            } catch (XmlPullParserException e) {
                // An XML parse failure is printed and ends as a null result, the same as an
                // unknown program id.
                System.err.println("Could not parse XML");
            }
        }
        return null;
    }

    @Override
    public JSONObject findNearest(Location currentLocation) throws IOException, JSONException {
        double nearestDistance = 0.0D;
        JSONObject nearestProgram = null;
        for (int i = 0; i < getUrls().length(); i++) {
            JSONObject program = getUrls().getJSONObject(i);
            JSONArray programCenters = program.getJSONArray("centers");
            // A program may list several centers; its distance is effectively that of its closest
            // center.
            for (int j = 0; j < programCenters.length(); j++) {
                JSONObject programCenter = programCenters.getJSONObject(j);
                double programDistance = StationFinder.distanceMiles(currentLocation.getLatitude(), currentLocation.getLongitude(), programCenter.getDouble("latitude"), programCenter.getDouble("longitude"));

                if (nearestProgram == null || programDistance <= nearestDistance) {
                    nearestDistance = programDistance;
                    nearestProgram = program;
                }
            }
        }
        if (nearestProgram != null) {
            // For example, a nearest center at 25 miles gives null. The negated test also clears
            // the result when the distance is NaN.
            if (!(nearestDistance <= 20D)) {
                nearestProgram = null;
            }
        }
        return nearestProgram;
    }

}
