/*
 * Shows the kickstand antenna intro page from its layout and picks which of two android.resource
 * URIs to play. A full-screen landscape window gets one URI, and every other case gets the other.
 * The choice is made again on each call from the activity's current orientation and multi-window
 * state.
 */
package com.motorola.dtv.activity.intro.page;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.dtv.R;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.ScreenUtil;

public class IntroKickstandAntennaFragment extends VideoIntroPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        //Inflate the view
        View view = inflater.inflate(R.layout.fragment_intro_antenna, container, false);

        // The view is inflated without being attached, because the fragment container adds it
        // itself.
        return view;
    }

    @Override
    public Uri getVideoURIForConfiguration(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean inMultiWindow = ScreenUtil.isMultiWindow(activity);
        Logger.d("getVideoURIForConfiguration() called with: orientation = ["
                + orientation + "], " + "inMultiWindow = [" + inMultiWindow + "]");

        Uri uri;

        // Multi-window overrides orientation, so a landscape window in split screen gets the
        // portrait-side URI.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && !inMultiWindow) {
            // The numeric path segment is used as-is against this app's package name, so the URI
            // only resolves inside this package.
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689477");
        } else {
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689476");

        }

        return uri;
    }
}
