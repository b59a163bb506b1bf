/*
 * Common contract for bike-share data sources: each keeps the Android Context it was built with
 * and can look up a program's stations by id and the program nearest a location.
 */
package com.weldeno.bikefinder.mobile.sources;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BikeShareSource {
    protected Context context;
    BikeShareSource(Context context) { this.context = context; }

    public abstract JSONObject getProgramStations(int programId) throws IOException, JSONException;
    public abstract JSONObject findNearest(Location currentLocation) throws IOException, JSONException;
}
