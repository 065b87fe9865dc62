/*
 * Shows one non-cancelable dialog asking the user to update the com.motorola.modservice package.
 * Update opens its store page and Later finishes the activity. The dialog is rebuilt on every
 * onStart, and any copy the framework restored under the same tag is dismissed first so only one
 * is on screen.
 */
package com.motorola.dtv.activity.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.dtv.R;
import com.motorola.dtv.util.PackageUtils;

public class ModManagerUpdateActivity extends Activity {

    private DialogFragment mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialogs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        showModManagerUpdateDialog();
    }

    /**
     * The class's simple name serves as the fragment tag, both for the lookup and for show, so a
     * restored dialog is always found.
     */
    private void showModManagerUpdateDialog() {
        if (mDialog == null) {
            mDialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag(ModManagerUpdateDialog.class.getSimpleName());
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new ModManagerUpdateDialog();
        mDialog.setCancelable(false);
        mDialog.show(getFragmentManager(), ModManagerUpdateDialog.class.getSimpleName());
    }

    public static class ModManagerUpdateDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.mod_manager_update_screen_title)
                    .setMessage(R.string.mod_manager_update_description_text)
                    .setIcon(R.drawable.ic_moto_mods)
                    .setPositiveButton(R.string.mod_manager_update_btn_update
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is not finished here, so on return from the
                                    // store onStart shows the dialog again.
                                    startActivity(PackageUtils.getPlaystoreIntent("com.motorola.modservice"));
                                }
                            })
                    .setNegativeButton(R.string.mod_manager_update_btn_later
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Since the dialog is non-cancelable, this button is its only
                                    // way to close the screen.
                                    getActivity().finish();
                                }
                            })
                    .create();
        }
    }
}
