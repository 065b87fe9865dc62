/*
 * Shows the ready intro page and returns one of two android.resource URIs for its video. The
 * landscape URI is used only for a landscape activity outside multi-window, and the other URI
 * covers portrait, undefined orientation and any multi-window case. Each call reads the current
 * configuration, so results follow rotation.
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

public class IntroReadyFragment extends VideoIntroPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        //Inflate the view
        View view = inflater.inflate(R.layout.fragment_intro_ready, container, false);

        // The view is returned without attaching it; the fragment container does that.
        return view;
    }

    @Override
    public Uri getVideoURIForConfiguration(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean inMultiWindow = ScreenUtil.isMultiWindow(activity);
        Logger.d("getVideoURIForConfiguration() called with: orientation = ["
                + orientation + "], " + "inMultiWindow = [" + inMultiWindow + "]");

        Uri uri;

        // Both conditions must hold. For example, a landscape window in split screen still takes
        // the else branch.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && !inMultiWindow) {
            // The numeric path is resolved inside this app's package.
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689481");
        } else {
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689480");

        }

        return uri;
    }
}
