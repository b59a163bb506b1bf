/*
 * Shows one search result: a location name on a button, bike and dock counts, and one highlighted
 * icon. The first three come from the "s", "ba" and "da" arguments and the highlight comes from
 * "ifb". The host calls showLoading, showMessage, hideResults and highlightIcon on the created
 * fragment. Each of them uses views and the animator stored in onCreateView, so they need
 * onCreateView to have run first. Loading text scrolls in a loop, and hideResults scrolls the text
 * in once.
 */
package com.weldeno.bikefinder.mobile;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldeno.animation.LoadingAnimator;
import com.weldeno.bikefinder.R;

public class SearchResultFragment extends Fragment {
    private View rootView;
    private LoadingAnimator textAnimator;
    private TextView bikeCountText;
    private TextView dockCountText;
    private Button locationButton;
    private ImageView bikeIcon;
    private ImageView dockIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_result,
                container, false);

        textAnimator = new LoadingAnimator(rootView.getContext());

        locationButton = (Button) rootView.findViewById(R.id.locationText);
        bikeCountText = (TextView) rootView.findViewById(R.id.bikeCount);
        dockCountText = (TextView) rootView.findViewById(R.id.dockCount);
        bikeIcon = (ImageView) rootView.findViewById(R.id.bikeImage);
        dockIcon = (ImageView) rootView.findViewById(R.id.dockImage);

        Bundle args = getArguments();

        // Without arguments, the views keep their layout text and neither icon is tinted.
        if (args != null) {
            showLocation(
                    args.getString("s"),
                    args.getString("ba"),
                    args.getString("da")
            );
            // A missing "ifb" key reads as false, which highlights the dock icon.
            highlightIcon(args.getBoolean("ifb"));
        }

        return rootView;
    }

    private void showLocation(String location, String bikeCount, String dockCount) {
        locationButton.setText(location);
        bikeCountText.setText(bikeCount);
        dockCountText.setText(dockCount);
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_maps_navigation);
        // SRC_ATOP recolors only the icon's own pixels with the primary color.
        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.citiPrimary), PorterDuff.Mode.SRC_ATOP);
        // The intrinsic-bounds variant sizes the icon itself, so it appears at the button's end
        // without bounds being set by hand.
        locationButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    void showLoading() {
        rootView.setVisibility(View.VISIBLE);
        // Removes the navigation icon while loading text is shown; showLocation is what puts it
        // back.
        locationButton.setCompoundDrawables(null, null, null, null);
        locationButton.setText(getString(R.string.loading_text));
        // repeat true restarts the scroll_in_out animation each time it ends.
        textAnimator.animate(locationButton, false, true);
    }

    void highlightIcon(boolean isBike) {
        // Exactly one icon gets the primary color and the other is tinted gray.
        if (isBike) {
            bikeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.citiPrimary));
            dockIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray));
        } else {
            dockIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.citiPrimary));
            bikeIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray));
        }
    }

    void showMessage(String message) {
        locationButton.setCompoundDrawables(null, null, null, null);
        locationButton.setText(message);
    }

    void hideResults(boolean keepVisible) {
        // With keepVisible the result view stays visible while the text scrolls in. Otherwise the
        // whole result view is hidden right away.
        textAnimator.animate(locationButton, true, false);
        if (!keepVisible) {
            rootView.setVisibility(View.GONE);
        }
    }
}
