/*
 * Turns a BikeFetchTask result into a local notification and, when possible, a watch message. With
 * stations, the first entry becomes a notification titled by its "s" field with the "ba" and "da"
 * counts. It is also sent to every reachable watch node with the receive_notifications capability
 * when the Wearable API connected. A no_location error hands the still-connected client to a
 * LocationRequester, so the listener can fetch again once a location arrives; any other error
 * shows a fixed error notification. Both notifications use id 1, so a new one replaces the
 * previous one.
 */
package com.weldeno.bikefinder.mobile.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.weldeno.bikefinder.R;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationTask extends BikeFetchTask {

	NotificationTask(Context context, LocationRequester.LocationCallback listener, boolean findBikes) {
		super(context, listener, findBikes);
	}
	
	/**
	 * The body is the not_share_area_error string for every error passed on by onFetchError. A tap
	 * broadcasts NOTIFICATION_TAPPED.
	 */
	private void showErrorNotification() {
        Intent intent = new Intent("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED");
        // Request code 0 and flags 0 give both notifications the same PendingIntent for this
        // action.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_bike)
        .setColor(ContextCompat.getColor(context, R.color.citiPrimary))
        .setContentTitle(context.getResources().getString(R.string.notification_error_title))
        .setContentText(context.getResources().getString(R.string.not_share_area_error))
        .setContentIntent(pendingIntent)
        .setLocalOnly(true)
        .setAutoCancel(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }
        
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        // Id 1 is shared with the bikes notification, so each replaces the other.
        notificationManager.notify(1, builder.build());
        // Broadcast the dismissal so that the notification only appears once
        context.sendBroadcast(dismissIntent);
    }
	
	private void showBikesNotification(JSONObject station) throws JSONException {
        // The format string receives ba and then da as two integers; a missing key throws
        // JSONException, which onBikesFound catches.
        String content = String.format(context.getResources().getString(R.string.notification_text),
                station.getInt("ba"), station.getInt("da"));
        Intent intent = new Intent("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
        // Swiping the notification away broadcasts the dismiss action, the same one that a tap
        // sends through NotificationClickListener.
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_bike)
        .setColor(ContextCompat.getColor(context, R.color.citiPrimary))
        .setContentTitle(station.getString("s"))
        .setContentText(content)
        .setContentIntent(pendingIntent)
        .setDeleteIntent(dismissPendingIntent)
        .setLocalOnly(true)
        .setAutoCancel(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }
        
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        notificationManager.notify(1, builder.build());
    }
	
	/**
	 * The capability lookup is asynchronous; the station JSON is serialised as the message payload
	 * inside the callback.
	 */
	private void sendToWear(final JSONObject station) {
        Wearable.CapabilityApi.getCapability(client, "receive_notifications",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult result) {
                Set<Node> peerNodes = result.getCapability().getNodes();
                
                if (peerNodes.size() > 0) {
                    Iterator<Node> it = peerNodes.iterator();
                    while (it.hasNext()) {
                        // Send the notification to each peer node
                        Wearable.MessageApi.sendMessage(client, it.next().getId(),
                              "/notification", station.toString().getBytes());
                    }
                }
            }
        });
    }

	/**
	 * no_location is the code BikeFetchTask returns for a missing or stale location. The
	 * LocationRequester takes over the client and disconnects it once it stops.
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
			JSONObject station = stations.getJSONObject(0);
			// The Wearable API is added only if it is available, so its connection is checked
			// before sending.
			showBikesNotification(station);
			// If a peer connection was made, send a notification to wear
			if (client.hasConnectedApi(Wearable.API)) {
				sendToWear(station);
			}
		} catch (JSONException e) {
			// A JSON failure here ends in the error notification, not in a retry.
			onFetchError(context.getResources().getString(R.string.unknown_error));
		}
	}

}
