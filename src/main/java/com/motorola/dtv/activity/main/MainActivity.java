package com.motorola.dtv.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.UserUtil;

/**
 * This Activity is the main launcher Activity.  It performs the following flow in onStart:
 * 1) If this is not the mod variant:
 *      a) Start the CompatibilityActivity when the device lacks the DTV hardware feature.
 *      b) Start the AntennaWarningActivity when the antenna check asks for it.
 * 2) If this is the mod variant, verify the current user is the primary user.  If not, tell
 *    the user to switch to the primary user and finish.
 * 3) Start the actual application
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogs);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each branch that cannot continue either starts another activity or shows a toast, then
        // finishes and returns, so startApp below is not reached.
        if (!ModApi.get().isModVariant(this)) {
            //No DTV hardware feature. Take me to the Compatibility Activity
            if (!getPackageManager().hasSystemFeature("com.motorola.hardware.dtv")) {
                CompatibilityActivity.start(this);
                finish();
                return;
            } else {
                // Show the antenna warning when needed
                if (DTVPreference.checkAntennaUnplugged(getApplicationContext())) {
                    AntennaWarningActivity.start(this);
                    finish();
                    return;
                }
            }
        } else {
            // Need the primary user of the device to be logged in.  If not respond accordingly
            if (!UserUtil.isCurrentUserPrimary(this)) {
                Toast.makeText(this, R.string.switch_primary_user, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        //Application is ready to run. Launch the app
        try {
            ((DTVPlayerApplication) getApplication()).startApp(this, true);
        } catch (ClassCastException e) {
            Logger.e(TAG, "Error casting application, restarting app");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // This activity only routes, so it finishes once the app has been started.
        finish();
    }
}
