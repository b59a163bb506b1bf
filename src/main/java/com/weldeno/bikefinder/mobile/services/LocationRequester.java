package com.weldeno.bikefinder.mobile.services;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weldeno.bikefinder.R;

/**
 * Requests one location fix and reports through the callback's onError if none arrives within 15
 * seconds.
 */
public class LocationRequester implements com.google.android.gms.location.LocationListener {
	
	private GoogleApiClient apiClient;
	private LocationCallback callback;
	private Handler handler;
	private Runnable timeoutTask;
	
	public LocationRequester(GoogleApiClient apiClient, LocationCallback callback) {
		this.apiClient = apiClient;
		this.callback = callback;
	}
	
	/**
	 * Requests a one-time update of the location of this device
	 */
	public void start() {
		LocationRequest locRequest = new LocationRequest();
		locRequest.setInterval(10 * 1000L) // Update interval
				.setFastestInterval(5 * 1000L)
				.setNumUpdates(1)
				.setExpirationDuration(15 * 1000L)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locRequest, this);
		handler = new Handler();
		// new Handler() binds to the calling thread's looper, so start must run on a thread that
		// has one.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				callback.onError(callback.getResources().
						getString(R.string.no_location));
			}
		};
		// Fires 15 seconds after start unless stop() removes it first.
		handler.postDelayed(timeoutTask, 15 * 1000);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stop waiting for the location update once it has been found
		stop();
		callback.onLocation(location);
	}
	
	/**
	 * Stop waiting for the location of this device
	 */
	public void stop() {
		// The client is the caller's. It is disconnected and dropped here, so calling stop again
		// leaves it alone.
		if (apiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			// Disconnect the client once the location is no longer needed
			apiClient.disconnect();
			apiClient = null;
		}
		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}
	
	public interface LocationCallback {		
		
		public void onLocation(Location location);
		
		public void onError(String errorMessage);
		
		public Resources getResources();
		
	}

}
