package com.motorola.dtv.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.dtv.R;

/**
 * Tells the user that this device can't run the app, then finishes. It is not a DTVBaseActivity,
 * whose onStart would route to the accessory screens.
 */
public class CompatibilityActivity extends Activity {

    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CompatibilityActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogs);

        new AlertDialog.Builder(this)
                .setTitle(R.string.compatibility_title)
                .setMessage(R.string.compatibility_message)
                .setPositiveButton(R.string.dialog_OK, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
