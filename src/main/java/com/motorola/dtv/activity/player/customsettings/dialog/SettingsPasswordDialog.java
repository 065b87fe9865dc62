/*
 * Asks for a password and, when it is accepted, turns password protection on in DTVPreference and
 * stores the entry, then reports the result to a SettingsPasswordInterface listener.
 * onCreateDialog builds the layout and buttons. onStart then replaces the OK button's click
 * handling so that a rejected entry keeps the dialog open. Only the title goes through the saved
 * state; the listener is not saved.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

public class SettingsPasswordDialog extends DialogFragment {
    private String mTitle;
    private static final String TITLE_KEY = "title";

    /**
     * This is kept from onCreateDialog so the OK handler installed in onStart can read it and
     * clear it.
     */
    private EditText mEditText;
    private SettingsPasswordInterface mListener;

    public void setListener(SettingsPasswordInterface listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(TITLE_KEY);
        }

        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View content = activity.getLayoutInflater().inflate(R.layout.settings_dialog_password, null);
            mEditText = content.findViewById(R.id.password);

            builder.setTitle(mTitle != null ? mTitle : "");
            builder.setView(content);

            // The listener is null because onStart installs the real handler; a builder listener
            // would close the dialog after every press.
            builder.setPositiveButton(android.R.string.ok, null);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onCancelled();
                    }
                }
            });

            AlertDialog mAlertDialog = builder.create();
            // Asks for the soft keyboard to show at once, except in landscape.
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (mAlertDialog.getWindow() != null) {
                    mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
            return mAlertDialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist by onStart because the dialog is being shown. Setting a View listener
        // directly on the button skips the automatic dismiss that builder listeners get.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        final Button lockButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditText != null) {
                    String password = mEditText.getText().toString();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // A non-empty entry is accepted when no password is stored yet, which sets
                        // a new one, or when it equals the stored one. For example, with "abc"
                        // stored only "abc" passes, and an empty entry is always rejected.
                        if (!password.isEmpty() && (DTVPreference.getPassword(activity) == null || password.equals(DTVPreference.getPassword(activity)))) {
                            DTVPreference.setPasswordEnable(getActivity(), true);
                            DTVPreference.setPassword(activity, password);
                            if (mListener != null) {
                                mListener.onConfirmed();
                            }
                            dismiss();
                        } else {
                            // On rejection the dialog stays open, shows a toast and empties the
                            // field so the user can retry.
                            Toast.makeText(activity, R.string.settings_incorrect_password, Toast.LENGTH_SHORT).show();
                            mEditText.setText("");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, mTitle);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This covers cancelling without a button, such as with back, so the listener also hears
        // onCancelled then.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancelled();
        }
    }
}
