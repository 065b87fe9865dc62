/*
 * Shows the kickstand recommendation intro page from its layout and chooses between two
 * android.resource URIs. The landscape URI is returned only when the activity is landscape and not
 * in multi-window, and the other URI is returned in all other cases. The choice is recomputed on
 * every call, so a caller should ask again after a configuration change.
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

public class IntroKickstandRecommendationFragment extends VideoIntroPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        //Inflate the view
        View view = inflater.inflate(R.layout.fragment_intro_kickstand, container, false);

        // The view is returned unattached, since the container attaches it.
        return view;
    }

    @Override
    public Uri getVideoURIForConfiguration(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean inMultiWindow = ScreenUtil.isMultiWindow(activity);
        Logger.d("getVideoURIForConfiguration() called with: orientation = ["
                + orientation + "], " + "inMultiWindow = [" + inMultiWindow + "]");

        Uri uri;

        // A split-screen landscape window falls to the else branch, exactly like portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && !inMultiWindow) {
            // The numeric segment is resolved within this app's own package name.
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689479");
        } else {
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689478");

        }

        return uri;
    }
}
