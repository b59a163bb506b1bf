package com.weldeno.bikefinder.mobile.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.an;

import com.google.android.gms.common.api.g;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Service that answers bike searches sent from wear nodes and passes notification dismissals
 * between the phone and wear.
 */
public class BikeFinderWearListener extends n implements com.google.android.gms.common.api.c.b,
	 LocationRequester.LocationCallback {
	
    private com.google.android.gms.common.api.c apiClient;
    private String nodeId;
    /**
     * Holds the latest fetch. onError sends through this task's client, so it relies on a fetch
     * having been started.
     */
    private WearResultTask fetchTask;
    
    /**
     * With no connected network the task is marked offline and reports a connection error instead
     * of fetching.
     */
    private void fetchFromService(boolean includeAll) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        fetchTask = new WearResultTask(this, this, nodeId, includeAll);
        fetchTask.setOffline(activeNetwork == null || !activeNetwork.isConnected());
        fetchTask.execute();
    }
    
    @Override
    public void a(int cause) {
    }
    
    @Override
    public void onLocation(Location location) {
        // Location found, fetch bikes
        fetchFromService(true);
    }

    /**
     * Sends an empty "/notification/dismiss" message to every node returned for
     * "dismiss_notifications". onStartCommand also calls this directly with a null bundle.
     */
    @Override
    public void a(Bundle connectionHint) {
        // Try to dismiss any notification for this phone on wear
        m.b.a(apiClient, "dismiss_notifications", 1).a(new g<com.google.android.gms.wearable.a.b>() {
            @Override
            public void a(com.google.android.gms.wearable.a.b result) {
                Set<k> peerNodes = result.b().b();
                
                if (peerNodes.size() > 0) {
                    Iterator<k> it = peerNodes.iterator();
                    while (it.hasNext()) {
                        // Dismiss notifications on each peer node
                        m.c.a(apiClient, it.next().a(),
                              "/notification/dismiss", new byte[0]);
                    }
                }
            }
        });
    }
    
    @Override
    public void a(j messageEvent) {
        String path = messageEvent.a();
        // Only the most recent requesting node is kept, so results always go to the last node that
        // asked.
        if (path.equals("/find/bikes")) {
            // Save the node ID to reply to, and search bike stations
            nodeId = messageEvent.b();
            fetchFromService(true);
        } else if (path.equals("/notification/dismiss")) {
            // The dismissal broadcast also stops temporary auto-update alarms in AlarmReceiver.
            an.a(this).a();
            // Dismiss the state of the temp alarm on the phone
            Intent intent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
            sendBroadcast(intent);
        } else {
            super.a(messageEvent);
        }
    }
    
    @Override
    public void onError(String error) {
        m.c.a(fetchTask.getClient(), nodeId, "/error",
                error.getBytes());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new com.google.android.gms.common.api.c.a(this)
            .a(m.l)
            .a(this)
            .b();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiClient != null && apiClient.d()) {
            apiClient.c();
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // The intent is checked for null before reading its action. Only the dismiss action is
	    // handled, and every intent is still passed on to super.
	    if (intent != null) {
    		String action = intent.getAction();
    		if (action != null && action.equals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION")) {
    		    if (apiClient.d()) {
    		        a((Bundle) null);
    		    } else {
    		        apiClient.b();
    		    }
    		}
	    }
		return super.onStartCommand(intent, flags, startId);
	}
 
}
