/*
 * Builds the antenna warning alert with a custom title, a body containing an opt-out checkbox, and
 * one OK button. The checkbox listener stores its state in mDoNotShowAgain. The OK handler reads
 * that field to turn the antenna check off in preferences, then starts the app and finishes the
 * host activity.
 */
package com.motorola.dtv.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

public class AntennaWarningDialog extends DialogFragment {

    private static final String TAG = AntennaWarningDialog.class.getSimpleName();

    /**
     * Stays false unless the checkbox is clicked in this dialog, so pressing OK alone keeps the
     * antenna check on.
     */
    private boolean mDoNotShowAgain = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                //Check if the user has disabled the dialog.  If so, tell the preferences
                if (mDoNotShowAgain) {
                    DTVPreference.setAntennaCheck(getContext(), false);
                }

                Activity activity = getActivity();
                // With no attached activity, neither the app launch nor finish happens.
                if (activity != null) {
                    try {
                        ((DTVPlayerApplication)activity.getApplication()).startApp(activity, true);
                    } catch (ClassCastException e) {
                        // If the application object is of an unexpected type, the process is
                        // killed, so the finish below is never reached.
                        Logger.e(TAG, "Error casting application, restarting app");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    // Finishing removes the warning activity, so Back after the launch does not
                    // return to it.
                    activity.finish();
                }
            }
        });


        //Inflate the view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Both views are inflated without a parent because the builder, not a view group, takes
        // them.
        View dialogBody = inflater.inflate(R.layout.dialog_antenna_warning, null);
        View dialogTitle = inflater.inflate(R.layout.dialog_antenna_warning_title, null);

        //Set up the checkbox in the dialog
        CheckBox checkBox = (CheckBox) dialogBody.findViewById(R.id.antenna_warning_dialog_checkbox);
        // If the layout lacks the checkbox, the opt-out simply stays off.
        if (checkBox != null) {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked is read after the click toggles the box, so unchecking it again
                    // restores false.
                    mDoNotShowAgain = ((CheckBox)v).isChecked();
                }
            });
        }

        builder.setCustomTitle(dialogTitle);
        builder.setView(dialogBody);
        return builder.create();
    }
}
