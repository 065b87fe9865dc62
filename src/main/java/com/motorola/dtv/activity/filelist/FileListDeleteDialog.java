/*
 * Confirms deletion of recordings and reports the answer to the host activity through
 * DeleteDialogListener. The caller hands over the URIs with setFileUris before the dialog is
 * shown. The positive button passes that list to onDeleteAccepted. The negative button, and
 * cancellation by back key or touch outside, both report onDeleteCancelled. onAttach takes the
 * listener from the hosting context, so the host must implement the interface.
 */
package com.motorola.dtv.activity.filelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.motorola.dtv.R;
import com.motorola.dtv.dialog.DTVDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user to confirm the removal of one or more recordings. The dialog is retained across
 * configuration changes, so the file list survives rotation.
 */
public class FileListDeleteDialog extends DTVDialogFragment {

    /**
     * Starts empty, which selects the single-file message if setFileUris was never called.
     */
    private List<Uri> mFileUris = new ArrayList<>();

    private DeleteDialogListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    void setFileUris(List<Uri> fileUris) {
        // Copied, so later changes to the caller's list do not alter what gets deleted.
        mFileUris = new ArrayList<>(fileUris);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_dialog_title);
        // One message for a single file, another for several.
        if (mFileUris.size() > 1) {
            // The count fills the plural string, for example 3 for three files.
            builder.setMessage(getString(R.string.file_list_delete_multiple_message, mFileUris.size()));
        } else {
            builder.setMessage(R.string.file_list_delete_message);
        }
        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Passes the dialog's own copy, so the listener receives exactly the list the user
                // confirmed.
                mListener.onDeleteAccepted(mFileUris);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDeleteCancelled();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancellation skips the negative button's listener, so it must be reported here as well.
        mListener.onDeleteCancelled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Runs again after the activity is recreated, so the retained dialog answers the new
            // host rather than the old one.
            mListener = (DeleteDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the host's name so a host missing the interface fails at attach time
            // with a clear message.
            throw new ClassCastException(context.toString()
                    + " must implement DeleteDialogListener");
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Keeps the retained dialog from being dismissed when its view is torn down during a
            // configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public interface DeleteDialogListener {
        void onDeleteAccepted(List<Uri> fileUris);

        void onDeleteCancelled();
    }
}
