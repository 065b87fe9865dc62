/*
 * Asks whether to save the current channel list before rescanning and forwards the choice to the
 * host activity. The positive button asks to save first, and the negative one asks to scan without
 * saving. Cancelling the dialog, by back or an outside touch, reports an abort. The host is cast
 * to the listener when attached, so every callback goes straight to it.
 */
package com.motorola.dtv.activity.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.motorola.dtv.R;

/**
 * Shows a confimation message to inform the user that the current channel list will be lost
 * on a new scan.
 */
public class ScanConfirmationDialog extends DialogFragment {
    interface ScanConfirmationListener {
        void onSaveSelected();
        void onScanSelected();
        void onScanAborted();
    }

    private ScanConfirmationListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement the listener; otherwise attachment fails with a
            // ClassCastException that names the host.
            mListener = (ScanConfirmationListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ScanConfirmationListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceType) {
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                               .setTitle(R.string.scan_confirmation_title)
                               .setMessage(R.string.scan_confirmation_message)
                               .setPositiveButton(R.string.scan_confirmation_positive_btn,
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface di, int i) {
                                                          // AlertDialog buttons dismiss the dialog after this
                                                          // callback, and dismissing, unlike cancelling, does
                                                          // not call onCancel, so no abort is reported.
                                                          mListener.onSaveSelected();
                                                      }
                                                  })
                               .setNegativeButton(R.string.scan_confirmation_negative_btn,
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface di, int i) {
                                                          mListener.onScanSelected();
                                                      }
                                                  })
                               .create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only this cancel path reports onScanAborted, which the host answers by finishing.
        mListener.onScanAborted();
    }
}
