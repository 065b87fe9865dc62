/*
 * Shows the stream-feature discovery overlay from its own layout; clicking the overlay dismisses
 * it, and the override below records in DTVPreference that this discovery was seen.
 */
package com.motorola.dtv.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

/**
 * This fragment is used for the stream feature discovery. Clicking the
 * discovery view dismisses it.
 *
 */
public class StreamDiscoveryFragment extends DiscoveryFragment {

    /**
     * Position and size travel in the argument Bundle, not constructor fields, so the framework
     * can restore them when it recreates the fragment.
     */
    public static StreamDiscoveryFragment newInstance(int x, int y, int width, int height) {
        Bundle args = new Bundle();
        args.putInt("x", x);
        args.putInt("y", y);
        args.putInt("width", width);
        args.putInt("height", height);
        StreamDiscoveryFragment frag = new StreamDiscoveryFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_discovery_stream, container, false);

        // Stores the inflated view in the inherited field so the base class can reach it.
        mDiscoveryView = (DiscoveryView) view.findViewById(R.id.discovery_view);
        mDiscoveryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        return view;
    }

    @Override
    protected void setDiscoverySeen() {
        // Records the stream discovery as seen, using the fragment's current context.
        DTVPreference.setSawStreamDiscovery(getContext());
    }
}
