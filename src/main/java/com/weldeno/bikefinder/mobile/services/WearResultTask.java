/*
 * Fetch task for watch requests. It sends the station array to the requesting node on /found/bikes
 * and other errors on /error, while no_location starts a LocationRequester with the caller as
 * callback.
 */
package com.weldeno.bikefinder.mobile.services;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.json.JSONObject;

class WearResultTask extends BikeFetchTask {

    /**
     * Null when no /find/bikes message has set it; found stations are then not sent.
     */
    private String nodeId;

    WearResultTask(Context context, LocationRequester.LocationCallback listener, String nodeId, boolean findBikes) {
        super(context, listener, findBikes);
        this.nodeId = nodeId;
    }

    /**
     * BikeFinderWearListener.onError replies through this client.
     */
    GoogleApiClient getClient() {
        return client;
    }

    /** Offline, no search is made, but a client is still connected to send the error back. */
    @Override
    protected JSONObject fetchJson(Void... params) {
        JSONObject json = super.fetchJson(params);
        // The parent leaves client null only when offline.
        if (client == null) {
            connectClient();
        }
        return json;
    }

    @Override
    public void onFetchError(String error) {
        // Start waiting for a new location from the client
        if (error.equals("no_location")) {
            (new LocationRequester(client, listener)).start();
        } else {
            Wearable.MessageApi.sendMessage(client, nodeId, "/error",
                    error.getBytes());
        }
    }

    @Override
    public void onBikesFound(JSONArray stations) {
        if (nodeId != null) {
            Wearable.MessageApi.sendMessage(client, nodeId, "/found/bikes",
                    stations.toString().getBytes());
        }
    }

}
