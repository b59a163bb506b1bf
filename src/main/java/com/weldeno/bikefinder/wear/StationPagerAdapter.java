/*
 * Pages a JSON array of stations for the watch's grid pager as one row with one column per
 * station. setStations swaps the array, and getColumnCount and getFragment read it, so the column
 * count always follows the latest array. Each page is a StationFragment that gets the station's
 * name and its bike and dock counts through its argument Bundle and builds its text views from
 * those arguments. A recreated fragment therefore still shows its values without the adapter.
 */
package com.weldeno.bikefinder.wear;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldeno.bikefinder.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pager adapter with a single row holding one page per station; each page shows the station's
 * name ("s") and its bike ("ba") and dock ("da") counts.
 */
public class StationPagerAdapter extends FragmentGridPagerAdapter
{
	/**
	 * Starts as an empty array, so the pager has zero columns until setStations is called.
	 */
	private JSONArray stations = new JSONArray();

	public StationPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	/**
	 * Replaces the stations. May be called off the UI thread, so the pager is not told here: it
	 * reads the new stations when it is given this adapter again.
	 */
	public void setStations(JSONArray stations)
	{
		this.stations = stations;
	}

	@Override
	public int getRowCount()
	{
		return 1;
	}

	@Override
	public int getColumnCount(int row)
	{
		// Each station is one column of the only row, so column indexes are array indexes.
		return stations.length();
	}

	@Override
	public Fragment getFragment(int row, int column)
	{
		// The opt getters give "" for a missing name and 0 for a missing count.
		JSONObject station = stations.optJSONObject(column);
		Bundle args = new Bundle();
		args.putString(StationFragment.NAME, station.optString("s"));
		args.putInt(StationFragment.BIKES, station.optInt("ba"));
		args.putInt(StationFragment.DOCKS, station.optInt("da"));

		StationFragment fragment = new StationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * One station page; public and static so the fragment manager can recreate it.
	 */
	public static class StationFragment extends Fragment
	{
		static final String NAME = "name";
		static final String BIKES = "bikes";
		static final String DOCKS = "docks";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Inflated without attaching, because the pager adds the returned view itself.
			View view = inflater.inflate(R.layout.wear_station_page, container, false);
			Bundle args = getArguments();

			((TextView) view.findViewById(R.id.stationName)).setText(args.getString(NAME));
			((TextView) view.findViewById(R.id.stationBikes)).setText(
					getResources().getString(R.string.wear_station_bikes, args.getInt(BIKES)));
			((TextView) view.findViewById(R.id.stationDocks)).setText(
					getResources().getString(R.string.wear_station_docks, args.getInt(DOCKS)));
			return view;
		}
	}
}
