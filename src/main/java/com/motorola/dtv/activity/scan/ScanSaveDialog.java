/*
 * Lets the user store the current channel list as a named preset before a new scan. onCreate
 * copies the current preset's city name, area code and channel count, and the name, made unique
 * with a numbered suffix, prefills the text field. The save button is wired in onStart, so a
 * rejected name keeps the dialog open with a warning toast, while an accepted name creates the
 * preset and dismisses the dialog. A save reports onPresetSaved; the cancel button or cancelling
 * the dialog reports onSaveCanceled. Both go to the listener given through setListener.
 */
package com.motorola.dtv.activity.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.dtv.R;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.PresetEntry;
import com.motorola.dtv.dialog.DTVDialogFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the user for a name to save the current preset list.
 */
public class ScanSaveDialog extends DTVDialogFragment {
    private ScanSaveListener mListener;

    private String mName = null;
    private int mAreaCode = 0;
    private int mChannelsCount = 0;

    public interface ScanSaveListener {
        void onPresetSaved();
        void onSaveCanceled();
    }

    public void setListener(ScanSaveListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the copied fields and the listener from setListener through
        // configuration changes.
        setRetainInstance(true);

        PresetDBHelper dbHelper = PresetDBHelper.getInstance();
        PresetEntry currentPreset = dbHelper.getCurrentPreset(getContext());

        mName = currentPreset.getCityName();
        mAreaCode = currentPreset.getAreaCode();
        mChannelsCount = currentPreset.getChannelsCount();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null handler here only creates the button; onStart attaches the real handler, since a
        // builder handler would close the dialog on every click.
        builder.setPositiveButton(R.string.dialog_save, null);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // dismiss does not call onCancel, so onSaveCanceled is reported only once, here.
                dismiss();
                if (mListener != null) {
                    mListener.onSaveCanceled();
                }
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_scan_save, null);

        EditText editText = view.findViewById(R.id.preset_name_edit);
        // Skipped when no name was loaded, which leaves the field empty.
        if (editText != null && mName != null) {
            String text = mName;
            String validName = getUnusedName(text);

            editText.setText(validName);
            // Puts the cursor at the end of the suggested name.
            editText.setSelection(validName.length());
        }

        builder.setView(view);
        builder.setCustomTitle(inflater.inflate(R.layout.dialog_scan_save_title, null));

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart has shown the dialog, so its buttons exist by now.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlePositiveButton();
                    }
                });
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onSaveCanceled();
        }
    }

    private void handlePositiveButton() {
        EditText editText = getDialog().findViewById(R.id.preset_name_edit);
        String name = null;
        if (editText != null) {
            // Leading and trailing spaces are trimmed before the name is validated, checked for
            // duplicates and saved.
            name = editText.getText().toString().trim();
        }

        if (name != null) {
            if (!isValidName(name)) {
                String warning = getString(R.string.scan_save_invalid_name);
                Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();
            } else if (isNameRepeated(name)) {
                String warning = getString(R.string.scan_save_invalid_name);
                Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();
            } else {
                PresetDBHelper dbHelper = PresetDBHelper.getInstance();
                dbHelper.createNewPreset(getContext(), name, mAreaCode, mChannelsCount);

                String info = getString(R.string.scan_save_ok);
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();

                if (mListener != null) {
                    mListener.onPresetSaved();
                }

                // Dismissed after onPresetSaved, which in ScanActivity has already opened the scan
                // dialog.
                dismiss();
            }
        }
    }

    private String getUnusedName(String baseName) {
        String suffix = "";

        int increment = 1;
        // Tries the base name, then appends (1), (2) and so on until the database has no such
        // name; if the name and the name with (1) both exist, the one with (2) is returned.
        while (isNameRepeated(baseName + suffix)) {
            suffix = "(" + increment + ")";

            increment++;
        }

        return baseName + suffix;
    }

    private boolean isValidName(String name) {
        // Empty names are rejected, including names that held only spaces before trimming.
        if (name.isEmpty()) {
            return false;
        }

        // Rejects any name that contains one of < > : " ' / | ? * or a backslash.
        String pattern = "[<>:\"\'/|?*\\\\]";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(name);

        return !matcher.find();
    }

    private boolean isNameRepeated(String name) {
        return PresetDBHelper.getInstance().hasName(getContext(), name);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed during a configuration change.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
