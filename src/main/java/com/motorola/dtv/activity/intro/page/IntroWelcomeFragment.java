/*
 * Shows the welcome intro page and returns the android.resource URI of its video for the current
 * window. Full-screen landscape gets one URI, and portrait or any multi-window state gets the
 * other. The choice is read fresh from the activity on each call, so a caller must query again
 * after rotation.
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

public class IntroWelcomeFragment extends VideoIntroPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        //Inflate the view
        View view = inflater.inflate(R.layout.fragment_intro_welcome, container, false);

        // The view is inflated unattached, so the container can add it.
        return view;
    }

    @Override
    public Uri getVideoURIForConfiguration(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean inMultiWindow = ScreenUtil.isMultiWindow(activity);
        Logger.d("getVideoURIForConfiguration() called with: orientation = ["
                + orientation + "], " + "inMultiWindow = [" + inMultiWindow + "]");

        Uri uri;

        // Multi-window forces the non-landscape URI even when the orientation is landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && !inMultiWindow) {
            // The number is appended unchanged after this app's package name.
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689475");
        } else {
            uri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689474");

        }

        return uri;
    }
}
