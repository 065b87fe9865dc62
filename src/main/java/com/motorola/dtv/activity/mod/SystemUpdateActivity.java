/*
 * Shows one non-cancelable dialog that asks the user to install a system update. Update opens the
 * system update settings and Later finishes the activity. The dialog is rebuilt on every onStart,
 * and any copy the framework restored under the same tag is dismissed first so only one is on
 * screen.
 */
package com.motorola.dtv.activity.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.dtv.R;

public class SystemUpdateActivity extends Activity {

    /**
     * This is the platform settings action that opens the system update screen; the Update button
     * sends it as a plain intent.
     */
    public static final String ACTION_SYSTEM_UPDATE_SETTINGS =
            "android.settings.SYSTEM_UPDATE_SETTINGS";

    private DialogFragment mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialogs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        showSystemUpdateDialog();
    }

    /**
     * The class's simple name is the fragment tag for both the lookup and show, so a dialog
     * restored after recreation is found and dismissed.
     */
    private void showSystemUpdateDialog() {
        if (mDialog == null) {
            mDialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag(SystemUpdateDialog.class.getSimpleName());
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new SystemUpdateDialog();
        // With the dialog non-cancelable, Back and outside touches do not close it; only its
        // buttons act.
        mDialog.setCancelable(false);
        mDialog.show(getFragmentManager(), SystemUpdateDialog.class.getSimpleName());
    }

    public static class SystemUpdateDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.system_update_screen_title)
                    .setMessage(R.string.system_update_description_text)
                    .setIcon(R.drawable.ic_moto_mods)
                    .setPositiveButton(R.string.system_update_btn_update
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity stays open, so on return from settings onStart
                                    // shows the dialog again.
                                    startActivity(new Intent(ACTION_SYSTEM_UPDATE_SETTINGS));
                                }
                            })
                    .setNegativeButton(R.string.system_update_btn_later
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Later is the only button that closes the screen.
                                    getActivity().finish();
                                }
                            })
                    .create();
        }
    }
}
