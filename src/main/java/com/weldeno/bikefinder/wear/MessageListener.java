/*
 * Handles phone messages on the watch: /notification carries one station as JSON and is shown as a
 * notification, and /notification/dismiss removes it. Both use notification id 1, so a new station
 * replaces the one shown and a dismiss removes whichever is shown. When the wearer deletes the
 * notification, its delete intent starts this service with the dismiss action. onStartCommand then
 * connects the client built in onCreate, or reuses a live one. onConnected tells every reachable
 * node offering dismiss_notifications to dismiss too.
 */
package com.weldeno.bikefinder.wear;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.weldeno.bikefinder.R;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListener extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks
{
	private GoogleApiClient googleApiClient;

	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		if (messageEvent.getPath().equals("/notification"))
		{
			try
			{
				// Payload keys: s becomes the title, and ba then da fill notification_text in that
				// order.
				JSONObject stationObject = new JSONObject(new String(messageEvent.getData()));
				String formatString = getResources().getString(R.string.notification_text);
				String text = String.format(formatString,
						stationObject.getInt("ba"),
						stationObject.getInt("da"));

				/* Create pending intent for opening the app */
				PendingIntent mainIntent = PendingIntent.getActivity(
						this,
						0,
						new Intent(getApplicationContext(), FindBikeActivity.class),
						0
				);

				/* Create pending intent for dismissing the notification */
				Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
				// Uses the same action that onStartCommand checks, so deleting the notification
				// leads back to this service.
				PendingIntent pendingDismissIntent = PendingIntent
						.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				/* Create pending intent for opening the app with an action from the notification */
				Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable
						.wear_background);
				// The wear action reuses mainIntent, so tapping it opens FindBikeActivity, which
				// starts its own search.
				NotificationCompat.WearableExtender wearableExtender =
						new NotificationCompat.WearableExtender()
								.setBackground(background)
								.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_bike_full, "Start Bike Finder", mainIntent).build());

				/* Build the notification */
				NotificationCompat.Builder builder =
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.mipmap.ic_launcher_bike)
								.setContentTitle(stationObject.getString("s"))
								.setColor(getResources().getColor(R.color.citiPrimary, getTheme()))
								.setContentText(text)
								.setPriority(NotificationCompat.PRIORITY_LOW)
								.extend(wearableExtender)
								.setAutoCancel(true)
								.setDeleteIntent(pendingDismissIntent);

				// Visibility is set only from Lollipop up, where VISIBILITY_PUBLIC exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					builder.setVisibility(Notification.VISIBILITY_PUBLIC);
				}

				/* Then we can send it to be displayed */
				NotificationManager notificationManager = (NotificationManager)
						getSystemService(NOTIFICATION_SERVICE);

				// Id 1 must match the cancel in the dismiss branch.
				notificationManager.notify(
						1,
						builder.build());
			} catch (JSONException e)
			{
				// A bad payload is only logged, and no notification appears.
				Log.e("MessageListener", "Could not parse JSON", e);
			}
		} else if (messageEvent.getPath().equals("/notification/dismiss"))
		{
			/* Dismiss notification */
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Built but not connected here; onStartCommand connects it only when a dismiss is
		// requested.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.build();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Also while a connect is still pending, so it cannot finish for a destroyed service.
		if (googleApiClient != null)
		{
			googleApiClient.disconnect();
		}
	}

	/**
	 * Runs as the connect callback or directly from onStartCommand when already connected, so
	 * bundle may be null.
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		/* Send a message to any reachable phones to
		 * dismiss the find bikes notification */
		Wearable.CapabilityApi.getCapability(googleApiClient, "dismiss_notifications",
				CapabilityApi.FILTER_REACHABLE)
				.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>()
				{
					@Override
					public void onResult(CapabilityApi.GetCapabilityResult result)
					{
						Set<Node> nodes = result.getCapability().getNodes();

						if (nodes.size() > 0)
						{
							for (Node node : nodes)
							{
								Log.d("MessageListener", "is gapi connected: " + googleApiClient
										.isConnected());
								// The path alone carries the request, and the body is empty.
								Wearable.MessageApi.sendMessage(googleApiClient,
										node.getId(),
										"/notification/dismiss",
										new byte[0]);
							}
						}
					}
				});
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// nothing to do when the connection is suspended
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (intent.getAction().equals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION"))
			{
				// A live client goes straight to sending; otherwise connect() leads to
				// onConnected.
				if (googleApiClient.isConnected())
				{
					onConnected(null);
				} else
				{
					googleApiClient.connect();
				}
			}
		}

		// Returns whatever start mode the base service gives.
		return super.onStartCommand(intent, flags, startId);
	}
}
