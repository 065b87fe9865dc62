/*
 * Hosts the antenna warning dialog inside an activity launched through start(), which ignores a
 * null caller. In onResume, a dialog already restored under the antenna_warning tag is reused
 * before a new one is made, so recreating the activity does not stack two copies.
 */
package com.motorola.dtv.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;

public class AntennaWarningActivity extends DTVBaseActivity {

    private AntennaWarningDialog mDialog = null;

    public static void start(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AntennaWarningActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogs);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the activity is recreated, the field is null again but the fragment survives under
        // its tag, and this lookup recovers it.
        if (mDialog == null) {
            mDialog = (AntennaWarningDialog) getFragmentManager().findFragmentByTag(
                    getString(R.string.antenna_warning));
        }
        if (mDialog == null) {
            mDialog = new AntennaWarningDialog();
            mDialog.show(getFragmentManager(), getString(R.string.antenna_warning));

            // Being non-cancelable leaves the OK button as the only way out of the dialog.
            mDialog.setCancelable(false);
        }
    }
}
