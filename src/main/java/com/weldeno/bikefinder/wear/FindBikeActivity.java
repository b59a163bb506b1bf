/*
 * Runs the watch screen that asks a paired phone for nearby bike stations and shows the answer.
 * When the inflated layout starts the Play Services client, onConnected registers the message
 * listener and calls reinitialize. reinitialize spins the ring, hides the pager, picks a node
 * offering find_stations and sends /find/bikes. On a /found/bikes reply, onMessageReceived parses
 * the stations, hands them to the adapter and shows them on the UI thread. /error text, failed
 * sends and parse failures go to showError instead. Paging through stations calls updateStation,
 * which redraws the ring for the selected station.
 */
package com.weldeno.bikefinder.wear;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.weldeno.animation.ColorRingAnimator;
import com.weldeno.bikefinder.R;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindBikeActivity extends Activity implements GridViewPager.OnPageChangeListener,
		GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener
{
	private GoogleApiClient googleApiClient;
	/**
	 * Set only in onConnected and never cleared here; reinitialize does nothing until it is true.
	 */
	private boolean connected;

	private SearchingFragment searchingFragment;
	private ImageView imageView;
	private ColorRingAnimator ringAnimator;

	private GridViewPager pager;
	private DotsPageIndicator pagerIndicator;
	private StationPagerAdapter stationAdapter;

	/**
	 * Id of the phone node that requests go to; chosen once by the capability lookup and reused
	 * for later searches while the activity lives.
	 */
	private String nodeId;
	/**
	 * Latest parsed reply, read by index in updateStation; null until the first /found/bikes
	 * message.
	 */
	private JSONArray stations;

	/**
	 * Sends a message to the connected phone to find the nearest bikes.
	 */
	private void requestBikes()
	{
		/* Send request to the selected node */
		Wearable.MessageApi.sendMessage(googleApiClient, nodeId, "/find/bikes", new byte[0]).setResultCallback(
				new ResultCallback<MessageApi.SendMessageResult>()
				{
					@Override
					public void onResult(MessageApi.SendMessageResult result)
					{
						// A failed send ends the search with the generic error, since no reply
						// will come to stop the ring.
						if (!result.getStatus().isSuccess())
						{
							Log.e("FindBikeActivity", "Failed to send message " +
									"with status code: " + result.getStatus()
									.getStatusCode());
							showError(getResources().getString(R.string.unknown_error));
						} else
						{
							Log.d("FindBikeActivity",
									"Sent message to " + nodeId);
						}
					}
				}
		);
	}

	/**
	 * Stops the loading ring and shows an error message.
	 * @param error the error message to show
	 */
	private void showError(final String error)
	{
		// Posted to the UI thread so callers from result callbacks and message events can use it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ringAnimator.setStopped(true);
				searchingFragment.setLoadingText(error);
				// true keeps the error text on screen, where stopLoading(false) would hide it.
				searchingFragment.stopLoading(true);
			}
		});
	}

	@Override
	public void onPageScrolled(int rowPosition, int columnPosition, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels)
	{
		// intentionally empty, required by implemented interface.
	}

	/**
	 * The column is used as the index into stations; the row is ignored.
	 */
	@Override
	public void onPageSelected(int rowPosition, int columnPosition)
	{
		/* Update the bike ring for the new station */
		updateStation(columnPosition);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// intentionally empty, required by implemented interface.
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent)

	{
		if (messageEvent.getPath().equals("/found/bikes"))
		{
				/* Parse station data */
			try
			{
				// The payload is decoded with the default charset and must be a JSON array;
				// anything else goes to the catch below.
				stations = new JSONArray(new String(messageEvent.getData()));

				stationAdapter.setStations(stations);
				Vibrator vibrator = (Vibrator)
						getSystemService(Context.VIBRATOR_SERVICE);
				// A 200 ms buzz signals that results have arrived.
				vibrator.vibrate(200);

				// updateStation(0) runs before the adapter is set, so the ring first shows the
				// first station.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					/* Show bike percentage */
						updateStation(0);

					/* Clean up loading ring/text */
						searchingFragment.stopLoading(false);

					/* Initialize pager */
						pager.setAdapter(stationAdapter);

					/* Show pager */
						pager.setVisibility(View.VISIBLE);
						pagerIndicator.setVisibility(View.VISIBLE);
					}
				});
			} catch (JSONException e)
			{
				Log.e("FindBikeActivity", "Failed to parse station JSON", e);
				showError(getResources().getString(R.string.unknown_error));
			}
		} else if (messageEvent.getPath().equals("/error"))
		{
			// The phone's error text is shown as sent.
			showError(new String(messageEvent.getData()));
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		Log.d("FindBikeActivity", "Connected to geepus");
		// The listener is added before reinitialize sends the request, so the reply cannot arrive
		// unheard.
		Wearable.MessageApi.addListener(googleApiClient, this);
		connected = true;
		reinitialize(null);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.e("FindBikeActivity", "Failed to connect to Google Play Services");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_bike);

		/* Initialize stub */
		WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub
				.OnLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(WatchViewStub stub)
			{
				// ringAnimator is assigned after connectGoogleApi. onConnected calls reinitialize,
				// which needs ringAnimator, pager and searchingFragment, so that call must be
				// delivered after this callback has returned.
				searchingFragment = (SearchingFragment) getFragmentManager()
						.findFragmentById(R.id.searchingFragment);
				imageView =
						(ImageView) findViewById(R.id.imageView);
				pager =
						(GridViewPager) findViewById(R.id.pager);
				stationAdapter =
						new StationPagerAdapter(getFragmentManager());
				pagerIndicator =
						(DotsPageIndicator) findViewById(R.id.pagerIndicator);
				pagerIndicator.setDotColorSelected(
						getResources().getColor(R.color.citiPrimary, getTheme()));

				/* Set up pager indicator */
				pagerIndicator.setPager(pager);
				// This activity is the listener, so page changes reach onPageSelected.
				pagerIndicator.setOnPageChangeListener(FindBikeActivity.this);

				/* Connect to Google Play Services */
				connectGoogleApi();

				/* Set up progress ring */
				ringAnimator = new ColorRingAnimator(imageView,
						getResources().getColor(R.color.gray, getTheme()),
						getResources().getColor(R.color.citiPrimary, getTheme()));
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		googleApiClient.disconnect();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Finishing on every stop ends the activity when it leaves the screen, so the next launch
		// starts a fresh search and onDestroy disconnects the client.
		finish();
	}

	public void reinitialize(View v)
	{
		// Both checks make repeat calls harmless: nothing happens before the client connects or
		// while a search is already spinning.
		if (connected)
		{
			if (ringAnimator.isIdle())
			{
			/* Show loading rings */
				ringAnimator.setShowingValue(false);
				ringAnimator.setStopped(false);
				ringAnimator.drawArc(0, 270, null, true);
				ringAnimator.startSpinning();

				// Clearing the adapter drops old results until onMessageReceived sets the new
				// reply.
				pager.setAdapter(null);
				pager.setVisibility(View.GONE);
				pagerIndicator.setVisibility(View.GONE);

			/* Start loading text */
				searchingFragment.startLoading();

			/* Find nearby node */
				if (nodeId == null)
				{
					// The lookup runs only while nodeId is unset; later searches reuse the saved
					// node.
					Wearable.CapabilityApi.getCapability(googleApiClient, "find_stations",
							CapabilityApi.FILTER_REACHABLE)
							.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>()
							{
								@Override
								public void onResult(CapabilityApi.GetCapabilityResult result)
								{
									Set<Node> nodes = result.getCapability().getNodes();

									if (nodes.size() > 0)
									{
									/* Get the nearest reachable node first */
										Node nearestNode = null;
										// Each pass overwrites nodeId, so with no nearby node the
										// last node iterated is used, and the last nearby node
										// wins over the rest. For example, nodes A (not nearby), B
										// (nearby) and C (not nearby) leave B.
										for (Node node : nodes)
										{
											if (node.isNearby())
											{
												nearestNode = node;
											}
											nodeId = node.getId();
										}

									/* Override any previous setting with the nearest node */
										if (nearestNode != null)
										{
											nodeId = nearestNode.getId();
										}

										requestBikes();
									} else
									{
										// An empty reachable set means no phone offers
										// find_stations, and the message stays on screen.
										showError("No network!\n\nMake sure you're connected to\na phone!");
									}
								}
							});
				} else
				{
					requestBikes();
				}
			}
		}
	}

	/**
	 * Builds a new client on each call and starts an asynchronous connect that reports through
	 * onConnected.
	 */
	private synchronized void connectGoogleApi()
	{
		googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(Wearable.API).build();
		googleApiClient.connect();
	}

	/**
	 * Turns ba and da of the station at position into a whole percentage. For example, ba 3 and da
	 * 9 give 3 / 12 * 100 = 25.0, rounded to 25.
	 */
	private void updateStation(int position)
	{
		try
		{
			JSONObject station = stations.getJSONObject(position);
			int bikesAvailable = station.getInt("ba");
			int docksAvailable = station.getInt("da");

			float percent = ((float) bikesAvailable /
					(bikesAvailable + docksAvailable)) * 100;

			// The first station after a search only sets the value, because the ring has just
			// stopped spinning. Later page changes animate from the old target to the new one.
			if (ringAnimator.isShowingValue())
			{
				int oldProgressValue = ringAnimator.getTargetValue();
				ringAnimator.setTargetValue(Math.round(percent));
				ringAnimator.animateArc(oldProgressValue, Math.round(percent), 270, null);
			} else
			{
				ringAnimator.setShowingValue(true);
				ringAnimator.setTargetValue(Math.round(percent));
			}

		} catch (JSONException e)
		{
			// Reached when a station lacks ba or da, or when position is past the end of the
			// array.
			Log.e("FindBikeActivity", "Failed to parse station JSON", e);
			showError(getResources().getString(R.string.unknown_error));
		}
	}
}
