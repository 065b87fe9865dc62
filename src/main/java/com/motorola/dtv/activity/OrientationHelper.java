/*
 * Turns raw sensor angles into portrait or landscape readings and reports a change through the
 * abstract onOrientationChanged, using ActivityInfo values (1 portrait, 6 sensor landscape).
 * BaseActivity creates one each time it locks an orientation and disables it once the lock is
 * released or auto-rotate is turned off.
 */
package com.motorola.dtv.activity;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

abstract class OrientationHelper {
    private static final int UNSPECIFIED = -1;
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 6;
    private static final int ROTATION_THRESHOLD = 15;

    private OrientationListener mListener;

    OrientationHelper(Context context) {
        mListener = new OrientationListener(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void enable() {
        mListener.enable();
    }

    void disable() {
        mListener.disable();
    }

    abstract void onOrientationChanged(int shallChangeTo);

    private class OrientationListener extends OrientationEventListener {
        private int mLastOrientation = UNSPECIFIED;
        private int mReportedOrientation = UNSPECIFIED;

        OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int angle) {
            // -1 is OrientationEventListener's unknown angle, given when the device lies flat. It
            // clears the pending reading, so agreement must start over.
            if (angle == UNSPECIFIED) {
                mLastOrientation = UNSPECIFIED;
                return;
            }

            angle = angle % 360;

            int newOrientation = UNSPECIFIED;
            // Portrait covers 0 to 15 and 345 to 359 degrees, and landscape covers 75 to 105 and
            // 255 to 285. Angles in between stay UNSPECIFIED and leave both fields untouched.
            // Example: readings 90, 40, 95 report LANDSCAPE on the 95, because the 40 is skipped.
            if (angle >= 0 && angle <= ROTATION_THRESHOLD) {
                newOrientation = PORTRAIT;
            } else if (angle >= 75 && angle <= 105) {
                newOrientation = LANDSCAPE;
            } else if (angle >= 255 && angle <= 285) {
                newOrientation = LANDSCAPE;
            } else if (angle >= 345) {
                newOrientation = PORTRAIT;
            }

            // Report only once two consecutive readings agree
            if (newOrientation != UNSPECIFIED) {
                if (newOrientation == mLastOrientation) {
                    // The change is reported once only, and the same orientation is not repeated
                    // until a different one has been reported.
                    if (newOrientation != mReportedOrientation) {
                        mReportedOrientation = newOrientation;
                        OrientationHelper.this.onOrientationChanged(mReportedOrientation);
                    }
                }

                mLastOrientation = newOrientation;
            }
        }
    }
}
