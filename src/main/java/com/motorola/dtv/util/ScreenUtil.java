/*
 * Static checks of window and system state: multi-window, picture-in-picture, screen pinning,
 * rotation lock and gesture navigation. A null activity answers false.
 */
package com.motorola.dtv.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class ScreenUtil {

    private static final String NAVIGATION_MODE = "navigation_mode";

    private static final int NAVIGATION_MODE_GESTURAL = 2;

    public static boolean isMultiWindow(Activity activity) {
        return activity != null && activity.isInMultiWindowMode();
    }

    public static boolean isInPictureInPicture(Activity activity) {
        return activity != null && activity.isInPictureInPictureMode();
    }

    public static boolean isPinned(Context context) {
        // Any lock-task state other than none counts as pinned. A missing ActivityManager answers
        // false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public static boolean isOrientationLocked(Context context) {
        // Auto-rotate off counts as locked, and so does an absent setting, which reads as 0.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    public static boolean isGestureNavigationEnabled(Context context) {
        // Below Android 10 the setting is not read and the answer is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_MODE, 0)
                == NAVIGATION_MODE_GESTURAL;
    }
}
