package com.weldeno.bikefinder.mobile.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationFinder {
    /**
     * Calculates the great circle distance of a GPS coordinate pair (in miles)
     * @param lat1 The first latitude
     * @param lng1 The first longitude
     * @param lat2 The second latitude
     * @param lng2 The second longitude
     * @return The distance in miles between the two points
     */
    public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75; //miles
        double existingLatitudeInRads = Math.toRadians(lat1);
        double existingLongitudeInRads = Math.toRadians(lng1);
        double targetLatitudeInRads = Math.toRadians(lat2);
        double targetLongitudeInRads = Math.toRadians(lng2);
        double diffLatitudeInRads = targetLatitudeInRads - existingLatitudeInRads;
        double diffLongitudeInRads = targetLongitudeInRads - existingLongitudeInRads;
        // Haversine formula: a is the squared half-chord between the points and c is their angular
        // distance in radians. One degree of latitude gives about 3958.75 × 0.017453 ≈ 69.09
        // miles.
        double a = Math.pow(Math.sin(diffLatitudeInRads / 2d), 2d) +
                Math.cos(existingLatitudeInRads) *
                        Math.cos(targetLatitudeInRads) *
                        Math.pow(Math.sin(diffLongitudeInRads / 2d), 2d);
        double c = 2d * Math.asin(Math.sqrt(a));
        return earthRadius * c;
    }

    /**
     * Returns the closest stations that meet the threshold
     * @param jsonObject The JSONObject to search through
     * @param mGoogleApiClient The GoogleApiClient to use to get the location
     * @param context The application context
     * @param existingBikesChecked Check available bikes against the threshold if true, available docks otherwise
     * @param dataType Type of data to parse.
     * @return The closest stations
     */
    static JSONArray findNearestStations(JSONObject jsonObject, GoogleApiClient mGoogleApiClient, Context context, boolean existingBikesChecked, String dataType) {
        JSONArray jsonArray;
        final String BIKES;
        final String DOCKS;
        final String LONGITUDE;
        final String LATITUDE;
        final String STATION_NAME;
        final String LIST_OBJECT;
        String DISTANCE = "distance";

        // Orders stations by the "distance" value added below, so that value must be set before
        // add(). A station without it is logged and compares equal to the other station.
        final TreeSet<JSONObject> sortedStations = new TreeSet<>(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                Double distance1;
                Double distance2;
                try {
                    //If Comparator returns 0 these values are duplicates, so a station at the
                    //same distance as an earlier one is placed after it instead
                    distance1 = o1.getDouble(DISTANCE);
                    distance2 = o2.getDouble(DISTANCE);
                    int order = distance1.compareTo(distance2);
                    return order != 0 || o1 == o2 ? order : 1;
                } catch (JSONException e) {
                    Log.e("StationFinder", "Station missing distance", e);
                }
                return 0;
            }
        });

        // Picks the key names for each feed layout. "xml" feeds come through StationXmlParser with
        // the short keys. Any value other than the named cases uses the capitalised keys, and a
        // null dataType throws NullPointerException at the switch.
        switch(dataType) {
            case "xml":
            case "json_short":
                BIKES = "ba";
                DOCKS = "da";
                LONGITUDE = "lo";
                LATITUDE = "la";
                STATION_NAME = "s";
                LIST_OBJECT = "stations";
                break;
            case "json_long":
                BIKES = "availableBikes";
                DOCKS = "availableDocks";
                LONGITUDE = "longitude";
                LATITUDE = "latitude";
                STATION_NAME = "stationName";
                LIST_OBJECT = "stationBeanList";
                break;
            default:
                BIKES = "BikesAvailable";
                DOCKS = "DocksAvailable";
                LONGITUDE = "Longitude";
                LATITUDE = "Latitude";
                STATION_NAME = "Name";
                LIST_OBJECT = "stations";
                break;
        }

        // Returns null when no last location is known, and the whole method then returns null.
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (currentLocation != null) {
            //Make sure we're starting with a clean slate
            sortedStations.clear();
            double gpsLat = currentLocation.getLatitude();
            double gpsLng = currentLocation.getLongitude();
            try {
                //Get all the available Bikeshare bikes and sort them by distance
                jsonArray = jsonObject.getJSONArray(LIST_OBJECT);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject station = jsonArray.getJSONObject(i);
                    // The distance is written onto the caller's station objects, so the input JSON
                    // is modified.
                    station.put(DISTANCE,
                            distanceMiles(gpsLat, gpsLng, station.getDouble(LATITUDE), station.getDouble(LONGITUDE))
                    );
                    sortedStations.add(station);
                }

            } catch (JSONException e) {
                Log.e("StationFinder", "Error parsing station list", e);
            }

            if (sortedStations.size() > 0) { //Station data exists and was successful parsed
                try {
                    JSONArray resultArray = new JSONArray();
                    String availableCheck = (existingBikesChecked ? BIKES : DOCKS);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    int resultCount = 0;
                    int threshold = sharedPref.getInt("pref_thresholdInt", 1);
                    int stationsToShow = sharedPref.getInt("pref_stationsToShowInt", 3);

                    // Walks the stations nearest first. A station below the threshold is skipped
                    // without being counted. With the defaults (threshold 1, 3 to show), the
                    // result holds up to the three nearest stations having at least one bike, or
                    // dock.
                    while (resultCount < stationsToShow && !sortedStations.isEmpty()) {
                        JSONObject station = sortedStations.pollFirst();

                        int available = station.getInt(availableCheck);
                        if (available >= threshold) {
                            // The output always uses the short keys, whatever layout the input
                            // used.
                            JSONObject result = new JSONObject();
                            result.put("s", station.getString(STATION_NAME));
                            result.put("ba", station.getInt(BIKES));
                            result.put("da", station.getInt(DOCKS));
                            result.put("la", station.getDouble(LATITUDE));
                            result.put("lo", station.getDouble(LONGITUDE));

                            resultArray.put(result);
                            resultCount++;
                        }
                    }

                    return resultArray;
                } catch (JSONException e) {
                    // A bad station here discards any partial results, and the method returns
                    // null.
                    Log.e("StationFinder", "JSON is malformed", e);
                }
            }
        }
        return null;
    }
}
