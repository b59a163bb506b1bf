/*
 * Routes notification broadcasts. A tap opens MainActivity in a new task and then broadcasts the
 * dismiss action, and a dismiss starts BikeFinderWearListener with that action so watch
 * notifications are cleared too.
 */
package com.weldeno.bikefinder.mobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldeno.bikefinder.mobile.MainActivity;

public class NotificationClickListener extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals("com.weldeno.bikefinder.action.NOTIFICATION_TAPPED")) {
	        Intent resultIntent = new Intent(context, MainActivity.class);
	        // NEW_TASK is needed to start an activity from a receiver's non-activity context.
	        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        resultIntent.setAction(Intent.ACTION_VIEW);
	        // Dismiss the notification
	        Intent dismissIntent = new Intent("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
	        context.startActivity(resultIntent);
	        context.sendBroadcast(dismissIntent);
	    } else if (intent.getAction().equals("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION")) {
	        // Dismiss notification from wear
	        Intent wearIntent = new Intent(context, BikeFinderWearListener.class);
	        wearIntent.setAction("com.weldeno.bikefinder.action.DISMISS_NOTIFICATION");
	        context.startService(wearIntent);
	    }
	}
	
}
