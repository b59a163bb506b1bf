/*
 * Runs a bike or dock search and shows the stations it finds. A find button click or a shortcut
 * launch intent resets the UI, starts the spinner and calls startSearch, which runs a
 * StationLoader flagged with the current connectivity. On success the loader stores the station
 * JSON array and shows station 0. A "no_location" error instead starts a LocationRequester, whose
 * onLocation callback reruns the search. The first showStation call of a search builds the paging
 * dots and attaches the pager. Later calls, triggered by page swipes, only animate the ring and
 * move the highlighted dot. The stations, selectedIndex and findBikes fields are shared by the
 * pager adapter, showStation and openMap.
 */
package com.weldeno.bikefinder.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldeno.animation.ColorRingAnimator;
import com.weldeno.bikefinder.R;
import com.weldeno.bikefinder.mobile.services.BikeFetchTask;
import com.weldeno.bikefinder.mobile.services.LocationRequester;
import com.weldeno.bikefinder.mobile.services.LocationRequester.LocationCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logic and UI display for the search page
 */
public class SearchFragment extends Fragment implements LocationCallback {
    private SearchPagerAdapter pagerAdapter;
    private LocationRequester locationFinder;
    private ColorRingAnimator spinner;
    private SearchResultFragment searchResultFragment;
    private LinearLayout pagingDots;
    /**
     * True for a bike search, false for a dock search. It picks which count the ring shows and is
     * passed to every result page.
     */
    private boolean findBikes;
    /**
     * One dot per station, built only when a search returns more than one station.
     */
    private View[] dotViews;
    /**
     * Index of the station on screen. showStation reads the old value to unselect its dot before
     * overwriting it.
     */
    private int selectedIndex;
    /**
     * Null until the first search succeeds; replaced wholesale by each new search.
     */
    private JSONArray stations;
    private LayoutInflater inflater;
    private VerticalViewPager pager;

    /**
     * View pager adapter that will filter results relevant to the current search
     */
    private class SearchPagerAdapter extends FragmentStatePagerAdapter {
        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reports zero pages before any results exist.
            return stations == null ? 0 : stations.length();
        }

        @Override
        public Fragment getItem(int number) {
            // Each page gets a fresh fragment whose arguments hold the station name, the bike and
            // dock counts as strings, and the search mode. If parsing fails, the page keeps
            // whatever arguments were added before the failure.
            SearchResultFragment fragment = new SearchResultFragment();
            Bundle args = new Bundle();

            try {
                JSONObject stationObject = stations.getJSONObject(number);

                String stationName = stationObject.getString("s");
                String bikesAvailable = stationObject.getString("ba");
                String docksAvailable = stationObject.getString("da");

                args.putString("s", stationName);
                args.putString("ba", bikesAvailable);
                args.putString("da", docksAvailable);
                args.putBoolean("ifb", findBikes);
            } catch(JSONException jsonEx) {
                jsonEx.printStackTrace();
            }

            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Task for fetching station information
     */
    private class StationLoader extends BikeFetchTask {
        StationLoader(Context context, LocationCallback l, boolean findBikes) {
            super(context, l, findBikes);
        }

        @Override
        public void onBikesFound(JSONArray stationArray) {
            stations = stationArray;
            // New results always reset the view to the first station.
            selectedIndex = 0;
            showStation(selectedIndex);
        }

        @Override
        public void onFetchError(String errorMsg) {
            // For "no_location" a live location request is started instead of reporting an error.
            // Its result reaches onLocation, and onPause stops it.
            if(errorMsg.equals("no_location")) {
                locationFinder = new LocationRequester(client, listener);
                locationFinder.start();
            } else {
                SearchFragment.this.onError(errorMsg);
            }
        }
    }

    /**
     * Shows a specific fragment of search results based on the currently-selected station
     * @param stationNumber     The station to be shown
     */
    private void showStation(int stationNumber) {
        try {
            JSONObject stationObject = stations.getJSONObject(stationNumber);
            int bikesAvailable = stationObject.getInt("ba");
            int docksAvailable = stationObject.getInt("da");

            Drawable selectedDrawable = ContextCompat.getDrawable(
                    getActivity(), R.drawable.paging_dot_selected);

            // The float cast avoids integer division. For example, 3 bikes and 9 docks in a bike
            // search give 3 / 12 * 100 = 25, which is rounded for the ring.
            float indicatorValue = findBikes
                    ? ((float) bikesAvailable / (docksAvailable + bikesAvailable) * 100)
                    : ((float) docksAvailable / (docksAvailable + bikesAvailable) * 100);

            // onFindButtonClicked clears the showing-value flag, so the first call after a search
            // takes the setup branch below, and later page changes take this branch.
            if(spinner.isShowingValue()) {
                // Animates from the previously shown value to the new one.
                int start = spinner.getTargetValue();
                spinner.setTargetValue(Math.round(indicatorValue));
                spinner.animateArc(start, Math.round(indicatorValue), 270, null);

                if(dotViews.length > 1) {
                    Drawable unselect = ContextCompat.getDrawable(getActivity(),
                            R.drawable.paging_dot);

                    // setBackground needs API 16. Older releases use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        dotViews[selectedIndex].setBackground(unselect);
                        dotViews[stationNumber].setBackground(selectedDrawable);
                    } else {
                        dotViews[selectedIndex].setBackgroundDrawable(unselect);
                        dotViews[stationNumber].setBackgroundDrawable(selectedDrawable);
                    }
                }
            } else {
                spinner.setShowingValue(true);
                spinner.setTargetValue(Math.round(indicatorValue));

                if(stations.length() > 1) {
                    dotViews = new View[stations.length()];
                    View dot;

                    for(int i = 0; i < dotViews.length; i++) {
                        dot = inflater.inflate(R.layout.paging_dot_layout,
                                pagingDots, false);

                        // Only the first dot gets the selected drawable, matching selectedIndex
                        // being 0 after a search.
                        if (i == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                dot.setBackground(selectedDrawable);
                            } else {
                                dot.setBackgroundDrawable(selectedDrawable);
                            }
                        }

                        dotViews[i] = dot;
                        pagingDots.addView(dot);
                    }
                }

                searchResultFragment.hideResults(false);
                pager.setVisibility(View.VISIBLE);
                // onFindButtonClicked detached the adapter, so it is reattached here and notified
                // so the pager picks up the new page count.
                pager.setAdapter(pagerAdapter);
                pagerAdapter.notifyDataSetChanged();
            }

            // Updated last, so the dot swap above can still find the old dot.
            selectedIndex = stationNumber;
        } catch(JSONException jsonEx) {
            Log.e("SearchFragment",
                    "Failure to parse station JSON", jsonEx);
            // A parse failure stops the spinner and shows a generic message through onError.
            onError(getResources().getString(R.string.unknown_error));
        }
    }

    /**
     * Class used to listen for page changes in the pager
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int newPosition) {
            // Swiping to another page updates the ring and the dots for that station.
            showStation(newPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept for inflating paging dots later in showStation.
        this.inflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        pagingDots = (LinearLayout) rootView.findViewById(R.id.pagingDots);
        spinner = new ColorRingAnimator((ImageView) rootView.findViewById(R.id.imageView),
                ContextCompat.getColor(getContext(), R.color.gray),
                ContextCompat.getColor(getContext(), R.color.citiPrimary));

        // Draws the ring once before any search has run.
        spinner.drawArc(0, 270, null, true);
        searchResultFragment = (SearchResultFragment)
                getChildFragmentManager().findFragmentById(R.id.searchingFragment);

        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
        pager = (VerticalViewPager) rootView.findViewById(R.id.searchResultsPager);
        // Attached while stations is still null, so the pager starts with zero pages.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener());

        // Launches from the app shortcuts start a bike or dock search at once. An intent with no
        // action reads as "null" and starts none.
        switch(String.valueOf(getActivity().getIntent().getAction())) {
            case "com.weldeno.bikefinder.shortcut.FIND_BIKE":
                onFindButtonClicked(rootView.findViewById(R.id.findBikesButton));
                break;
            case "com.weldeno.bikefinder.shortcut.FIND_DOCK":
                onFindButtonClicked(rootView.findViewById(R.id.findDocksButton));
                break;
        }

        return rootView;
    }

    /**
     * Opens Google Maps with directions to the station
     */
    void openMap() {
        // Ignored while a search is running or when there are no results.
        if(stations != null && stations.length() > 0 && spinner.isIdle()) {
            try {
                JSONObject stationObject = stations.getJSONObject(selectedIndex);
                // Uses the latitude and longitude of the station on screen as the destination of a
                // view intent.
                Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" +
                                stationObject.getDouble("la") + "," +
                                stationObject.getDouble("lo")));
                startActivity(mapsIntent);
            } catch (JSONException jsonEx) {
                Log.e("SearchFragment",
                        "Failure to parse station JSON", jsonEx);
                onError(getResources().getString(R.string.unknown_error));
            }
        }
    }

    @Override
    public void onLocation(Location location) {
        // No clicked view exists here, so the fragment's root view supplies the Context. findBikes
        // still holds the mode set by the original click.
        startSearch(getView());
    }

    /**
     * Performs the search for bikes or docks
     */
    void onFindButtonClicked(View view) {
        // Does nothing without location access, and the idle check stops a second search from
        // overlapping a running one.
        if (((MainActivity) getActivity()).hasLocationAccess()) {
            if (spinner.isIdle()) {
                // Detaching the adapter, clearing the dots and resetting the showing-value flag
                // make the next showStation rebuild everything for the new results.
                pager.setAdapter(null);
                pager.setVisibility(View.GONE);
                findBikes = (view.getId() == R.id.findBikesButton);
                searchResultFragment.highlightIcon(findBikes);
                searchResultFragment.showLoading();
                pagingDots.removeAllViews();
                spinner.setShowingValue(false);
                spinner.setStopped(false);
                spinner.startSpinning();

                // Shortcut usage can be reported only from API 25 onward, and these ids must match
                // the app's declared shortcuts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ShortcutManager shortcutManager = getContext().getSystemService(
                            ShortcutManager.class);

                    switch (view.getId()) {
                        case R.id.findBikesButton:
                            shortcutManager.reportShortcutUsed("find_bikes");
                            break;
                        case R.id.findDocksButton:
                            shortcutManager.reportShortcutUsed("find_docks");
                            break;
                    }
                }

                startSearch(view);
            }
        }
    }

    /**
     * Start executing the search for stations, passing along whether we are offline
     * @param view      View the click occurred on
     */
    private void startSearch(View view) {
        // findBikes is captured when the loader is built, so it must be set before this call.
        BikeFetchTask stationLoader = new StationLoader(view.getContext(), this, findBikes);
        ConnectivityManager connManager = ((ConnectivityManager)
                view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Counts as offline when there is no active network or it is not connected.
        stationLoader.setOffline(activeNetwork == null || !activeNetwork.isConnected());
        stationLoader.setActivity((AppCompatActivity) getActivity());
        stationLoader.execute();
    }

    @Override
    public void onError(String message) {
        // Stops the spinner, shows the message and hides the result area.
        spinner.setStopped(true);
        searchResultFragment.showMessage(message);
        searchResultFragment.hideResults(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // locationFinder is set only after a "no_location" error, so it can still be null here.
        if (locationFinder != null) {
            locationFinder.stop();
        }
    }
}
