/*
 * Phone-side service that answers watch messages and keeps notifications in step across devices. A
 * /find/bikes message records the sender's node id and starts a WearResultTask, which sends
 * stations or errors back to that node. This service is the task's location callback, so a missing
 * location ends in onLocation starting a second fetch. A /notification/dismiss message clears
 * local notifications and broadcasts the dismiss action. A dismiss intent delivered through
 * onStartCommand connects the Wearable client, and onConnected then sends /notification/dismiss to
 * each reachable node with that capability.
 */
package com.weldeno.bikefinder.mobile.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;
import java.util.Set;

public class BikeFinderWearListener extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks,
	 LocationRequester.LocationCallback {
	
    private GoogleApiClient apiClient;
    /**
     * Node of the last /find/bikes sender, where replies go; it stays null until such a message
     * arrives.
     */
    private String nodeId;
    /**
     * The latest fetch; onError replies through this task's client.
     */
    private WearResultTask fetchTask;
    
    /**
     * The offline flag is passed through, so WearResultTask skips the search but still connects a
     * client for the error reply.
     */
    private void fetchFromService(boolean findBikes) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        fetchTask = new WearResultTask(this, this, nodeId, findBikes);
        fetchTask.setOffline(activeNetwork == null || !activeNetwork.isConnected());
        fetchTask.execute();
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    @Override
    public void onLocation(Location location) {
        // Location found, fetch bikes
        fetchFromService(true);
    }

    /**
     * Reached after the connect in onStartCommand, or called directly with a null hint, which is
     * unused, when the client is already connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Try to dismiss any notification for this phone on wear
        Wearable.CapabilityApi.getCapability(apiClient, "dismiss_notifications", CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult result) {
                Set<Node> peerNodes = result.getCapability().getNodes();
                
                if (peerNodes.size() > 0) {
                    Iterator<Node> it = peerNodes.iterator();
                    while (it.hasNext()) {
                        // Dismiss notifications on each peer node
                        Wearable.MessageApi.sendMessage(apiClient, it.next().getId(),
                              "/notification/dismiss", new byte[0]);
                    }
                }
            }
        });
    }
    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        if (path.equals("/find/bikes")) {
            // Save the node ID to reply to, and search bike stations
            nodeId = messageEvent.getSourceNodeId();
            fetchFromService(true);
        } else if (path.equals("/notification/dismiss")) {
            NotificationManagerCompat.from(this).cancelAll();
            // Dismiss the state of the temp alarm on the phone
            Intent intent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
            sendBroadcast(intent);
        } else {
            // Other paths get the default handling.
            super.onMessageReceived(messageEvent);
        }
    }
    
    @Override
    public void onError(String error) {
        // apiClient is connected only for dismiss requests, so the reply goes through the fetch
        // task's client, which WearResultTask connects even when offline.
        Wearable.MessageApi.sendMessage(fetchTask.getClient(), nodeId, "/error",
                error.getBytes());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance but connected only for dismiss intents in
        // onStartCommand.
        apiClient = new GoogleApiClient.Builder(this)
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .build();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also while a connect is still pending, so it cannot finish for a destroyed service.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
    		String action = intent.getAction();
    		if (action != null && action.equals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION")) {
    		    // When the client is not connected, the connect is asynchronous and the messages
    		    // are sent later from onConnected.
    		    if (apiClient.isConnected()) {
    		        onConnected(null);
    		    } else {
    		        apiClient.connect();
    		    }
    		}
	    }
		return super.onStartCommand(intent, flags, startId);
	}
 
}
