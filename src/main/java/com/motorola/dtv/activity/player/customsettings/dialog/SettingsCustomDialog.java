/*
 * Shows a dialog with a text line, a seek bar and a formatted value label, so the user can pick a
 * number that is reported through a SettingsCustomInterface listener. The caller sets the resource
 * ids, maximum, start value, title and listener through the setters before the dialog is shown.
 * onCreateDialog builds the view from those fields, the seek bar listener keeps mValue and the
 * label in step, and the Set or Cancel buttons hand the result back. Every field except the
 * listener is written to the saved state and read back on re-creation, so the listener must be set
 * again after a restore.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.motorola.dtv.R;

public class SettingsCustomDialog extends DialogFragment {
    /**
     * -1 marks a resource id as unset, and updateValueOnUI leaves the label alone when the id it
     * picks is -1.
     */
    private int mTextResId = -1;
    private int mValueResId = -1;
    private int mValueSingularResId = -1;
    private int mMaxValue;
    /**
     * The current pick is always one above the seek bar progress: progress 0 means value 1, so a
     * start value of 5 puts the thumb at 4.
     */
    private int mValue;
    private String mTitle;

    private static final String KEY_TEXT_RES_ID = "textResId";
    private static final String KEY_VALUE_RES_ID = "valueResId";
    private static final String KEY_VALUE_SINGULAR_RES_ID = "valueSingularResId";
    private static final String KEY_MAX_VALUE = "maxValue";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TITLE = "title";

    /**
     * This is not saved in the bundle, so after re-creation it stays null until set again; every
     * callback checks it for null.
     */
    private SettingsCustomInterface mListener;

    public void setListener(SettingsCustomInterface listener) {
        mListener = listener;
    }

    public void setTextResId(int resId) {
        mTextResId = resId;
    }

    /**
     * This also fills the singular id while that is still -1. Calling setValueSingularResId
     * afterwards overrides it, and calling it first keeps its own id.
     */
    public void setValueResId(int resId) {
        mValueResId = resId;
        if (mValueSingularResId == -1) {
            mValueSingularResId = resId;
        }
    }

    public void setValueSingularResId(int resId) {
        mValueSingularResId = resId;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On re-creation the bundle replaces whatever the setters gave, restoring the values
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mTextResId = savedInstanceState.getInt(KEY_TEXT_RES_ID);
            mValueResId = savedInstanceState.getInt(KEY_VALUE_RES_ID);
            mValueSingularResId = savedInstanceState.getInt(KEY_VALUE_SINGULAR_RES_ID);
            mMaxValue = savedInstanceState.getInt(KEY_MAX_VALUE);
            mValue = savedInstanceState.getInt(KEY_VALUE);
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View content = activity.getLayoutInflater().inflate(R.layout.settings_dialog_custom, null);

            TextView textView = content.findViewById(R.id.settings_custom_text);
            if (textView != null) {
                textView.setText(mTextResId);
            }
            final TextView valueView = content.findViewById(R.id.settings_custom_value);

            // A null title becomes an empty string.
            builder.setTitle(mTitle != null ? mTitle : "");
            builder.setView(content);

            final SeekBar seekBar = content.findViewById(R.id.seek_bar);
            seekBar.setMax(mMaxValue);
            seekBar.setProgress(mValue - 1);

            // The label is filled once here because setProgress runs before the change listener is
            // attached and so triggers no callback.
            updateValueOnUI(valueView, activity);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress changes update mValue and the label whether they come from the user
                    // or from code, so the label follows the thumb while dragging.
                    mValue = progress + 1;
                    updateValueOnUI(valueView, activity);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // When the drag ends, the final progress is read again with the same plus-one
                    // mapping.
                    mValue = seekBar.getProgress() + 1;
                    updateValueOnUI(valueView, activity);
                }
            });

            builder.setPositiveButton(R.string.set_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        // Hands back the last mValue; the dialog keeps no result of its own.
                        mListener.onConfirmed(mValue);
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onCancelled();
                    }
                }
            });

            return builder.create();
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * The singular format is used only when the value is exactly 1, otherwise the plural one, with
     * mValue as the single format argument; for example, value 3 uses the plural id with 3 filled
     * in.
     */
    private void updateValueOnUI(TextView valueView, Activity activity) {
        int resId = mValue == 1 ? mValueSingularResId : mValueResId;
        if (resId != -1) {
            valueView.setText(activity.getString(resId, mValue));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TEXT_RES_ID, mTextResId);
        outState.putInt(KEY_VALUE_RES_ID, mValueResId);
        outState.putInt(KEY_VALUE_SINGULAR_RES_ID, mValueSingularResId);
        outState.putInt(KEY_MAX_VALUE, mMaxValue);
        outState.putInt(KEY_VALUE, mValue);
        outState.putString(KEY_TITLE, mTitle);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This covers cancelling without a button, such as with back, so the listener hears
        // onCancelled in that case too.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancelled();
        }
    }
}
