package com.weldeno.bikefinder.mobile.services;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.LocationRequest;
import com.weldeno.bikefinder.R;

/**
 * Requests one location fix and reports through the callback's onError if none arrives within 15
 * seconds.
 */
public class LocationRequester implements com.google.android.gms.location.c {
	
	private com.google.android.gms.common.api.c apiClient;
	private LocationCallback callback;
	private Handler handler;
	private Runnable timeoutTask;
	
	public LocationRequester(com.google.android.gms.common.api.c apiClient, LocationCallback callback) {
		this.apiClient = apiClient;
		this.callback = callback;
	}
	
	/**
	 * Requests a one-time update of the location of this device
	 */
	public void start() {
		LocationRequest locRequest = new LocationRequest();
		locRequest.a(10 * 1000L) // Update interval
				.b(5 * 1000L)
				.b(1)
				.c(15 * 1000L)
				.a(100);
		com.google.android.gms.location.d.b_3.a(apiClient, locRequest, this);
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
	public void a(Location location) {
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
			com.google.android.gms.location.d.b_3.a(apiClient, this);
			// Disconnect the client once the location is no longer needed
			apiClient.c();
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
