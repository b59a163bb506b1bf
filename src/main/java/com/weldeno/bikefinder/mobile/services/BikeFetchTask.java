package com.weldeno.bikefinder.mobile.services;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.sources.BCycleSource;
import com.weldeno.bikefinder.mobile.sources.BikeShareSource;
import com.weldeno.bikefinder.mobile.sources.UrlBikeShareSource;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects a Play services client in the background and reads the last location. It then finds the
 * nearest bike-share program and its stations. On the main thread, it hands stations or an error
 * to the subclass.
 */
public abstract class BikeFetchTask extends AsyncTask<Void, Void, JSONObject> implements GoogleApiClient.OnConnectionFailedListener {
	
	protected Context context;
    protected GoogleApiClient client;
	private BikeShareSource programSource;
	private boolean findBikes;
	private JSONObject result;
	private AppCompatActivity activity;
	private boolean offline;
	protected LocationRequester.LocationCallback listener;
	private boolean locationMissing;
	
	/**
	 * Static, so the resolution UI appears at most once across all tasks during a fetch. It is
	 * reset when each fetch starts.
	 */
	private static boolean resolutionShown;
	
	public BikeFetchTask(Context context, LocationRequester.LocationCallback listener, boolean findBikes) {
		this.context = context;
		this.findBikes = findBikes;
		this.listener = listener;
	}
	
	private JSONObject loadLocalJson() {
		// Use last location
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(client);
		long locationAge = 0;
		if (currentLocation != null) {
			Date locationDate = new Date();
			locationAge = locationDate.getTime() - currentLocation.getTime();
		}
		
		// Location must be at most two minutes old (120 * 1000 ms). Otherwise
		// {"error":"no_location"} is returned so the caller waits for a fresh fix.
		if (currentLocation != null && locationAge <= 120 * 1000) {
			try {
			    // Try the first source, and fall back to the second one
                BikeShareSource cityBikes = new UrlBikeShareSource(context);
                BikeShareSource bCycleSource = new BCycleSource(context);
                // BCycleSource is tried only when this returns null. An exception here returns
                // null without trying it. programSource records which source answered, for the
                // station lookup.
                JSONObject nearestProgram = cityBikes.findNearest(currentLocation);
                if (nearestProgram != null) {
                    programSource = cityBikes;
                    return nearestProgram;
                } else {
                    programSource = bCycleSource;
                    return bCycleSource.findNearest(currentLocation);
                }
			} catch (IOException e) {
				Log.e("FetchJSONTask", "Could not get addresses for last location", e);
			} catch (JSONException e) {
			    Log.e("FetchJSONTask", "Problem parsing JSON", e);
			}
		} else {
            try {
                JSONObject object = new JSONObject();
                object.put("error", "no_location");
                return object;
            } catch (JSONException e) {
                Log.e("FetchJSONTask", "Problem parsing JSON", e);
            }
		}
		
		return null;
	}
	
	protected synchronized ConnectionResult connectClient() {
	    client = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .addApiIfAvailable(Wearable.API, new Scope[0])
        .addOnConnectionFailedListener(this)
        .build();
	    // Blocks up to 30 seconds, so this may only run off the main thread.
	    return client.blockingConnect(30, TimeUnit.SECONDS);
	}
	
	/**
	 * Returns station data, the no_location object, or null. The result field is kept because
	 * onFetched reads "error" and "format" from it. When offline, the client is not created here.
	 */
	protected JSONObject fetchJson(Void... params) {
		resolutionShown = false;
	    if (!offline) {
	    	ConnectionResult result = connectClient();
	    	if (result.isSuccess()) {
	    		try {
		            this.result = loadLocalJson();
		            if (this.result != null) {
		            	locationMissing = false;
		            	if (this.result.has("error")) {
		            		return this.result;
		            	}
		            	// "ProgramId" from the nearest-program object selects which stations to
		            	// load.
		            	return programSource.getProgramStations(this.result.getInt("ProgramId"));
		            } else {
		            	locationMissing = true;
		            }
		
		        } catch (IOException e) {
		            Log.e("FetchJSONTask", "Error connecting to server", e);
		        } catch (JSONException e) {
	                Log.e("FetchJSONTask", "Error parsing JSON", e);
	            }
	    	}
	    }
        return null;
	}
	
	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Without an activity there is nowhere to show a fix, so the failure is left for onFetched to
	 * report.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// There was an error connecting to Google Play Services
		if (activity == null || resolutionShown) {
			// There is no UI to show an error resolution, or the resolution was already shown
			return;
		}
		
		if (result.hasResolution()) {
			// There is a clear resolution to the error, show the resolution UI
			try {
				resolutionShown = true;
				result.startResolutionForResult(activity, 1001);
			} catch (IntentSender.SendIntentException e) {
				// Retry the connection
				client.connect();
			}
		} else {
			resolutionShown = true;
			// Show the stock error message
			GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, result.getErrorCode(), 1001);
		}
	}
	
	public abstract void onFetchError(String error);
	
	public abstract void onBikesFound(JSONArray stations);
	
	protected void onFetched(JSONObject response) {
		if (response != null) {
		    try {
                // Reads the stored result rather than response. For the no_location case both are
                // the same object.
                if (result.has("error")) {
                    onFetchError(result.getString("error"));
                } else {
        	        JSONArray stations = StationFinder.findNearestStations(response, client,
        	                context, findBikes, result.getString("format"));
        	        
        	        if (stations != null && stations.length() > 0) {
                        onBikesFound(stations);
        	        } else {
        	            onFetchError(context.getString(R.string.no_close_stations_error));
        	        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFetchError(context.getString(R.string.unknown_error));
            }
		} else {
		    // locationMissing is set only when the sources failed for a fresh location. offline is
		    // checked before client because offline tasks may have no client.
		    if (locationMissing) {
                onFetchError(context.getString(R.string.not_share_area_error));
            } else if (offline || client.isConnected()) {
                onFetchError(context.getString(R.string.no_connection));
            } else {
                onFetchError(context.getString(R.string.google_play_services_error));
            }
		}
	}
	
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	@Override
	protected JSONObject doInBackground(Void... args) {
		return fetchJson(args);
	}
	
	@Override
	protected void onPostExecute(JSONObject response) {
		onFetched(response);
	}
	
}
