// Stand-in for the Play services client library (play-services-location):
// LocationServices. FusedLocationApi uses the platform LocationManager of the client's
// application context: the last location is the newest last known location of any provider,
// updates come from the "gps" provider on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Fused implements FusedLocationProviderApi {

        private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager manager = locationManager(client);
            Forwarder forwarder = new Forwarder(manager, listener, request.numUpdates);
            synchronized (this) {
                forwarders.put(listener, forwarder);
            }
            // Updates come from the gps provider with no minimum time or distance, ignoring the
            // request's interval and priority, and always on the main looper. The real fused API
            // honours the request and delivers on the calling thread's looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, forwarder,
                    Looper.getMainLooper());
            return new PendingResult<>(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            Forwarder forwarder;
            synchronized (this) {
                forwarder = forwarders.remove(listener);
            }
            if (forwarder != null) {
                forwarder.manager.removeUpdates(forwarder);
            }
            return new PendingResult<>(new Status(0));
        }

        /** Passes platform updates on to the app's listener, stopping after numUpdates. */
        private final class Forwarder implements android.location.LocationListener {

            final LocationManager manager;
            final LocationListener listener;
            int remaining;

            Forwarder(LocationManager manager, LocationListener listener, int numUpdates) {
                this.manager = manager;
                this.listener = listener;
                this.remaining = numUpdates;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (remaining <= 0) {
                    return;
                }
                remaining--;
                if (remaining == 0) {
                    synchronized (Fused.this) {
                        if (forwarders.get(listener) == this) {
                            forwarders.remove(listener);
                        }
                    }
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        }
    }
}
