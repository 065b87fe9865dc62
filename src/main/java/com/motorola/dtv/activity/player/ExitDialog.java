/*
 * Builds a two-button exit confirmation whose answers go to an optional listener. addSkipCheckBox
 * only sets a flag that onCreateDialog reads once, so it must be called before the dialog is
 * created. Only the positive button writes the checkbox state to DTVPreference; the negative
 * button and cancel leave the stored choice as it was.
 */
package com.motorola.dtv.activity.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.motorola.dtv.R;
import com.motorola.dtv.dialog.DTVDialogFragment;
import com.motorola.dtv.util.DTVPreference;

/**
 * Asks whether to exit TV. Cancel and back count as a negative answer. The optional checkbox
 * (power button only) stores the choice to skip this dialog next time.
 */
public class ExitDialog extends DTVDialogFragment {

    public interface ExitDialogListener {
        void onPositiveResponse();
        void onNegativeResponse();
    }

    private ExitDialogListener mListener;
    /**
     * Read only in onCreateDialog; by default no checkbox is added.
     */
    private boolean mShowSkip = false;
    /**
     * Stays null unless the checkbox was added, and the positive button relies on that to decide
     * whether to store anything.
     */
    private CheckBox mSkipCheckBox;

    public void setListener(ExitDialogListener listener) {
        mListener = listener;
    }

    public void addSkipCheckBox() {
        mShowSkip = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.exit_dialog_title);
        builder.setMessage(R.string.exit_dialog_message);
        if (mShowSkip) {
            mSkipCheckBox = new CheckBox(getActivity());
            mSkipCheckBox.setText(R.string.exit_dialog_skip);
            builder.setView(mSkipCheckBox);
        }
        builder.setPositiveButton(R.string.exit_dialog_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Passes the box's state whether checked or not, and does so before notifying the
                // listener, so the choice is stored by the time the listener acts.
                if (mSkipCheckBox != null) {
                    DTVPreference.setSkipDialogOnExit(getActivity(), mSkipCheckBox.isChecked());
                }
                if (mListener != null) {
                    mListener.onPositiveResponse();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
        // Dismissing with the back key arrives here and is handled like the Cancel button, with no
        // preference stored.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onNegativeResponse();
        }
    }
}
