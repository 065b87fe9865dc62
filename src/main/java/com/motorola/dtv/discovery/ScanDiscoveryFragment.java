/*
 * Builds the scan discovery overlay. The button listener on its DiscoveryView reports the click
 * and then dismisses the overlay. Marking the overlay seen records the scan discovery in
 * preferences.
 */
package com.motorola.dtv.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

public class ScanDiscoveryFragment extends DiscoveryFragment {

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_scan, container, false);
        mDiscoveryView = (DiscoveryView)view.findViewById(R.id.discovery_view);
        mDiscoveryView.setOnButtonClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the click before dismissing, so the report happens while the overlay is
                // still showing.
                buttonClicked();
                dismiss(true);
            }
        });

        // Makes the view itself take taps, so taps on it are not passed to views beneath it.
        mDiscoveryView.setClickable(true);
        return view;
    }

    @Override
    protected void setDiscoverySeen() {
        DTVPreference.setSawScanDiscovery(getContext());
    }
}
