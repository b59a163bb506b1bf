package com.weldeno.bikefinder.mobile.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ae;
import android.support.v4.app.an;

import com.google.android.gms.common.api.g;
import com.google.android.gms.wearable.a;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.m;
import com.weldeno.bikefinder.R;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm-driven fetch: posts the first station as notification ID 1 and forwards it to wear.
 */
class NotificationTask extends BikeFetchTask {

	NotificationTask(Context context, LocationRequester.LocationCallback listener, boolean includeAll) {
		super(context, listener, includeAll);
	}
	
	/**
	 * Uses notification ID 1 like the bikes notification, so it replaces it rather than stacking.
	 */
	private void showErrorNotification() {
        Intent intent = new Intent("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
        ae.d builder = new ae.d(context)
        .a(R.drawable.ic_bike)
        .c(android.support.v4.b.a_2.c(context, R.color.citiPrimary))
        .a(context.getResources().getString(R.string.notification_error_title))
        .b(context.getResources().getString(R.string.not_share_area_error))
        .a(pendingIntent)
        .b(true)
        .a(true);
        
        if (Build.VERSION.SDK_INT >= 21) {
        	builder.d(1);
        }
        if (Build.VERSION.SDK_INT >= 16) {
        	builder.b(-1);
        }
        
        an notificationManager =
                an.a(context);
        notificationManager.a(1, builder.a());
        // Broadcast the dismissal so that the notification only appears once
        context.sendBroadcast(dismissIntent);
    }
	
	/**
	 * Integers "ba" and "da" fill notification_text, and "s" becomes the title. A missing key
	 * throws JSONException.
	 */
	private void showBikesNotification(JSONObject station) throws JSONException {
        String content = String.format(context.getResources().getString(R.string.notification_text),
                station.getInt("ba"), station.getInt("da"));
        Intent intent = new Intent("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
        // Both PendingIntents use request code 0, but their actions differ, so they stay distinct.
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
        ae.d builder = new ae.d(context)
        .a(R.drawable.ic_bike)
        .c(android.support.v4.b.a_2.c(context, R.color.citiPrimary))
        .a(station.getString("s"))
        .b(content)
        .a(pendingIntent)
        .b(dismissPendingIntent)
        .b(true)
        .a(true);
        
        if (Build.VERSION.SDK_INT >= 21) {
        	builder.d(1);
        }
        if (Build.VERSION.SDK_INT >= 16) {
        	builder.b(-1);
        }
        
        an notificationManager =
                an.a(context);
        notificationManager.a(1, builder.a());
    }
	
	private void sendToWear(final JSONObject station) {
        m.b.a(client, "receive_notifications",
                1).a(new g<a.b>() {
            @Override
            public void a(a.b result) {
                Set<k> peerNodes = result.b().b();
                
                if (peerNodes.size() > 0) {
                    Iterator<k> it = peerNodes.iterator();
                    while (it.hasNext()) {
                        // Send the notification to each peer node
                        m.c.a(client, it.next().a(),
                              "/notification", station.toString().getBytes());
                    }
                }
            }
        });
    }

	/**
	 * "no_location" starts a fresh location request; the listener's onLocation then runs a new
	 * fetch. Any other error shows the error notification.
	 */
	@Override
	public void onFetchError(String error) {
		// Start waiting for a new location from the client
		if (error.equals("no_location")) {
			(new LocationRequester(client, listener)).start();
		} else {
			showErrorNotification();
		}
	}

	@Override
	public void onBikesFound(JSONArray stations) {
		try {
			// stations is non-empty here because onFetched checks its length first. Only the first
			// entry is shown.
			JSONObject station = stations.getJSONObject(0);
			showBikesNotification(station);
			// If a peer connection was made, send a notification to wear
			if (client.a(m.l)) {
				sendToWear(station);
			}
		} catch (JSONException e) {
			onFetchError(context.getResources().getString(R.string.unknown_error));
		}
	}

}
