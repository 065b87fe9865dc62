package com.motorola.dtv.activity.intro.page;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Base class used for having a parent for all our video fragments.  It is up to children
 * classes to determine the correct URI based on configuration and APIs.
 */
public abstract class VideoIntroPageFragment extends Fragment {
    /**
     * Implementations read the activity's current configuration, so repeated calls can return
     * different URIs.
     */
    abstract public Uri getVideoURIForConfiguration(Activity activity);
}
