package com.motorola.dtv.activity.addevent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

/**
 * Warns, on devices with several users, that scheduled events run only while the device owner
 * is the current user. The host makes it not cancelable, so OK is the only way out and records
 * that the warning was seen.
 */
public class AddEventDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scheduling_warning);
        builder.setMessage(R.string.scheduling_warning_message);
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DTVPreference.setScheduleWarning(getActivity(), true);
            }
        });
        return builder.create();
    }
}
