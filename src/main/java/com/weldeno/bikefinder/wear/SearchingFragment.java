/*
 * Shows the animated loading text that FindBikeActivity drives during a search. The text view and
 * animator exist only after the fragment's stub inflates, so startLoading, setLoadingText and
 * stopLoading must not be called before then.
 */
package com.weldeno.bikefinder.wear;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldeno.animation.LoadingAnimator;
import com.weldeno.bikefinder.R;

public class SearchingFragment extends Fragment
{
	private LoadingAnimator loadingAnimator;
	private TextView loadingText;

	void startLoading()
	{
		loadingText.setVisibility(View.VISIBLE);
		// Resets the text each time, replacing any error left by a stopped search.
		setLoadingText(getResources().getString(R.string.loading_text));
		loadingAnimator.animate(loadingText, false, true);
	}

	void setLoadingText(String text)
	{
		loadingText.setText(text);
	}

	/**
	 * Passes the animator flags the opposite way from startLoading. keepText true leaves the final
	 * text, such as an error, visible.
	 */
	void stopLoading(boolean keepText)
	{
		loadingAnimator.animate(loadingText, true, false);

		if (!keepText)
		{
			loadingText.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_searching, container, false);

		WatchViewStub stub = (WatchViewStub) view.findViewById(R.id
				.watchSearchingStub);
		stub.setOnLayoutInflatedListener(new WatchViewStub
				.OnLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(WatchViewStub stub)
			{
				loadingAnimator = new LoadingAnimator(view.getContext());
				loadingText = (TextView) view.findViewById
						(R.id.loadingText);
			}
		});

		return view;
	}
}
