/*
 * Shows a modal dialog with a radio group of scan types and reports the choice to its host
 * activity. onCreateDialog seeds mScanType from the group's initially checked button,
 * onCheckedChanged keeps it current, and the OK button passes it to the listener. Cancelling calls
 * the cancel callback instead. The listener is bound in onAttach and cleared in onDestroy, which
 * is why both callbacks check it for null.
 */
package com.motorola.dtv.activity.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.motorola.dtv.R;
import com.motorola.dtv.player.ScanType;

public class ChannelSelectionDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Host activity as a listener, set in onAttach and null again after onDestroy.
     */
    private ChannelSelectionListener mListener;
    /**
     * Scan type currently checked in the radio group, which is what OK reports.
     */
    private ScanType mScanType;

    public interface ChannelSelectionListener {
        public void onChannelTypeSelected(ScanType scanType);
        public void onChannelTypeCancelled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (ChannelSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChannelSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.channel_selection_title);

        // Add action buttons
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Inform the activity about the selected channel type
                if (mListener != null) {
                    mListener.onChannelTypeSelected(mScanType);
                }
            }
        });

        // Get the layout inflater and the custom view layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_channel_selection, null);

        // Retain the current channel selection
        RadioGroup rgOptions = (RadioGroup) v.findViewById(R.id.rg_channel_options);
        rgOptions.setOnCheckedChangeListener(this);
        // Seeds the value from the layout's default checked button, so pressing OK without
        // touching the group still reports a type; with nothing checked the id is -1, which maps
        // to SCAN_TYPE_BOTH.
        mScanType = getChannelTypeFromId(rgOptions.getCheckedRadioButtonId());

        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int option) {
        mScanType = getChannelTypeFromId(option);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onChannelTypeCancelled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            // Taps outside the dialog no longer dismiss it, so a stray touch cannot trigger
            // onChannelTypeCancelled.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    private ScanType getChannelTypeFromId(int optionId) {
        // rb_default maps to SCAN_TYPE_ONESEG and rb_hd to SCAN_TYPE_HD; any other id, including
        // -1, maps to SCAN_TYPE_BOTH.
        return (optionId == R.id.rb_default) ? ScanType.SCAN_TYPE_ONESEG :
            (optionId == R.id.rb_hd) ? ScanType.SCAN_TYPE_HD : ScanType.SCAN_TYPE_BOTH;
    }
}
