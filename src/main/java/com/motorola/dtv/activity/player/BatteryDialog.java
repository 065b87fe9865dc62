/*
 * Shows a message set by the caller under a fixed title, and forwards each answer to an optional
 * listener. setMessage and setListener only fill plain fields, which onCreateDialog reads, so both
 * must be called before the dialog is created.
 */
package com.motorola.dtv.activity.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.dtv.R;
import com.motorola.dtv.dialog.DTVDialogFragment;

/**
 * Tells that the battery reached the set limit. Positive exits TV; negative (or cancel) keeps
 * watching.
 */
public class BatteryDialog extends DTVDialogFragment {

    public interface BatteryDialogListener {
        void onPositiveResponse();
        void onNegativeResponse();
    }

    /**
     * May stay null; every callback checks it first, so without a listener the buttons just close
     * the dialog.
     */
    private BatteryDialogListener mListener;
    private String mMessage;

    public void setListener(BatteryDialogListener listener) {
        mListener = listener;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.battery_limit_title);
        // mMessage is read only here, so calling setMessage after the dialog exists does not
        // change the shown text.
        builder.setMessage(mMessage);
        builder.setPositiveButton(R.string.battery_limit_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onPositiveResponse();
                }
            }
        });
        builder.setNegativeButton(R.string.battery_limit_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onNegativeResponse();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing with the back key lands here and counts as keep watching, the same as the
        // negative button.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onNegativeResponse();
        }
    }
}
