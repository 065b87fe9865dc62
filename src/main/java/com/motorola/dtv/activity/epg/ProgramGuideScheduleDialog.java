/*
 * Shows a dialog that confirms scheduling a guide program and lets the user pick the recording
 * quality. Callers set the name, index, service and segment availability before the dialog is
 * created, because onCreateDialog reads those fields only once. onAttach requires the hosting
 * context to implement EPGDialogListener. Radio changes update mType through onCheckedChanged, and
 * OK passes mIndex, mType and mService to the listener. Cancel, back or touching outside reports
 * onScheduleCancelled instead.
 */
package com.motorola.dtv.activity.epg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.motorola.dtv.R;
import com.motorola.dtv.db.ServiceEntry;

public class ProgramGuideScheduleDialog extends DialogFragment
implements RadioGroup.OnCheckedChangeListener {

    public interface EPGDialogListener {
        void onScheduleAccepted(int index, int type, ServiceEntry service);
        void onScheduleCancelled();
    }

    private EPGDialogListener mListener;
    private String mName;
    private int mIndex;
    // Recording type selected in the dialog: 2 HD, 1 one-seg, 0 otherwise
    private int mType = 2;
    private ServiceEntry mService;
    /**
     * Both availability flags are read only in onCreateDialog, so changing them after the dialog
     * is built has no visible effect.
     */
    private boolean mOneSegAvailable = true;
    private boolean mFullSegAvaible = true;

    /**
     * @param name name of program to display
     */
    public void setProgramName(String name) {
        mName = name;
    }

    /**
     * @param index index of the program
     */
    public void setProgramIndex(int index) {
        mIndex = index;
    }

    /**
     * @param service current service of the program
     */
    public void setCurrentService(ServiceEntry service) {
        mService = service;
    }

    public void setOneSegAvailable(boolean available) {
        mOneSegAvailable = available;
    }

    public void setFullSegAvailable(boolean available) {
        mFullSegAvaible = available;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach time, with its own name
            // in the message, rather than later on a button press.
            mListener = (EPGDialogListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement EPGDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mType is read at click time, so it holds the last radio change, or the default
                // of 2, or the forced 1 when full-seg is unavailable.
                mListener.onScheduleAccepted(mIndex, mType, mService);
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onScheduleCancelled();
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_epg_schedule, null);
        if (rootView != null) {
            // Register listener to track user selection
            RadioGroup radioGroup = rootView.findViewById(R.id.epg_schedule_rg);
            if (radioGroup != null) {
                radioGroup.setOnCheckedChangeListener(this);
            }

            RadioButton hdButton = rootView.findViewById(R.id.epg_schedule_record_hd_rb);
            RadioButton onesegButton = rootView.findViewById(R.id.epg_schedule_record_oneseg_rb);

            // Without full-seg, only the one-seg button remains, relabelled and pre-checked.
            // Setting mType directly keeps it at 1 even if the radio group was not found and no
            // change callback fires.
            if (!mFullSegAvaible) {
                hdButton.setVisibility(View.GONE);
                onesegButton.setText(R.string.scheduling_epg_record);
                onesegButton.setChecked(true);
                mType = 1;
            } else if (!mOneSegAvailable) {
                onesegButton.setEnabled(false);
            }
        }
        builder.setView(rootView);

        View titleRoot = inflater.inflate(R.layout.dialog_epg_schedule_title, null);
        TextView programText = titleRoot.findViewById(R.id.epg_schedule_title_tv);
        // With a null name, the title keeps whatever text the layout defines.
        if (programText != null && mName != null) {
            programText.setText(mName);
        }

        builder.setCustomTitle(titleRoot);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or touching outside ends here, and is reported the same way as the Cancel button.
        mListener.onScheduleCancelled();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group != null) {
            // Any other id, such as -1 when the group's selection is cleared, maps to type 0.
            switch (checkedId) {
                case R.id.epg_schedule_record_hd_rb:
                    mType = 2;
                    break;
                case R.id.epg_schedule_record_oneseg_rb:
                    mType = 1;
                    break;
                default:
                    mType = 0;
                    break;
            }
        }
    }
}
