/*
 * Confirmation dialog that reports to its hosting activity, which must implement
 * DeleteDialogListener or attaching fails. The caller sets the preset id and item position before
 * showing; both go into the fragment arguments and are read back when Delete is pressed. Both the
 * Cancel button and dismissing with the back key end in onDeleteCancelled.
 */
package com.motorola.dtv.activity.presetlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.dtv.R;

/**
 * Asks the user to confirm the removal of a saved channel list. The preset and its list position
 * are kept in the arguments, so they survive a re-created activity.
 */
public class PresetDeleteDialog extends DialogFragment {
    /**
     * Keys into the argument bundle, shared by the setters and onCreateDialog.
     */
    private static final String KEY_PRESET_ID = "preset_id";
    private static final String KEY_ITEM_POSITION = "item_position";

    private DeleteDialogListener mListener;

    public interface DeleteDialogListener {
        void onDeleteAccepted(int presetId, int itemPosition);
        void onDeleteCancelled();
    }

    public void setPresetId(int presetId) {
        getOrCreateArguments().putInt(KEY_PRESET_ID, presetId);
    }

    public void setItemPosition(int itemPosition) {
        getOrCreateArguments().putInt(KEY_ITEM_POSITION, itemPosition);
    }

    /**
     * Creates the bundle on first use, so the setters can run in any order and onCreateDialog
     * works even if neither ran; a missing key then reads as 0 through Bundle.getInt.
     */
    private Bundle getOrCreateArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener is taken from the host on every attach, so unlike the ids it needs no
            // saving.
            mListener = (DeleteDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the host lacking the interface.
            throw new ClassCastException(context.toString()
                    + " must implement DeleteDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured for the button's inner class; the ids are read from it at click time, not while
        // the dialog is built.
        final Bundle args = getOrCreateArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_dialog_title);
        builder.setMessage(R.string.preset_delete_message);
        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDeleteAccepted(args.getInt(KEY_PRESET_ID), args.getInt(KEY_ITEM_POSITION));
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDeleteCancelled();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onDeleteCancelled();
    }
}
