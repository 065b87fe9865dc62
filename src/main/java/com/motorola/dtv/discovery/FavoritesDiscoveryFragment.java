/*
 * Builds the favorites discovery overlay. It inflates its layout, keeps the DiscoveryView in the
 * inherited field, and closes the overlay when that view is tapped. Marking the overlay seen sets
 * the favorites-button preference to false. The factory stores the icon resource id in the
 * arguments bundle.
 */
package com.motorola.dtv.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

public class FavoritesDiscoveryFragment extends DiscoveryFragment {
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_favorites, container, false);
        mDiscoveryView = (DiscoveryView)view.findViewById(R.id.discovery_view);
        mDiscoveryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses without calling buttonClicked, unlike the scan fragment, so a tap here
                // only closes the overlay.
                dismiss(true);
            }
        });
        return view;
    }

    @Override
    protected void setDiscoverySeen() {
        DTVPreference.setDiscoveryFavoritesButton(getContext(), false);
    }

    public static FavoritesDiscoveryFragment newInstance(final int iconResId) {
        Bundle args = new Bundle();
        args.putInt("icon_res_id", iconResId);
        FavoritesDiscoveryFragment fragment = new FavoritesDiscoveryFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
