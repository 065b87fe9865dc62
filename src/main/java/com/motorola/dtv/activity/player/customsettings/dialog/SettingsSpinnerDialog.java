/*
 * Shows a single-choice list built from a string-array resource as radio buttons, reports the
 * chosen index through a SettingsSpinnerInterface listener, and closes as soon as a choice is
 * made. Each radio button's id is its index, so the group's checked id is the array position
 * passed to onConfirmed. The pre-selected index is checked and scrolled into view after layout.
 * That index is saved across re-creation together with the array id and the title; the listener is
 * not saved.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.motorola.dtv.R;
import com.motorola.dtv.util.ThemeUtils;

public class SettingsSpinnerDialog extends DialogFragment {
    /**
     * Resource id of the string array whose entries become the options.
     */
    private int mOptionsResIds;
    private String mTitle;
    /**
     * Index of the option checked when the dialog opens; a value outside the array leaves every
     * option unchecked.
     */
    private int mCheckedItem;

    private static final String KEY_RES_ID = "resids";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CHECKED_ITEM = "checkedItem";
    private SettingsSpinnerInterface mListener;

    public void setListener(SettingsSpinnerInterface listener) {
        mListener = listener;
    }

    public void setOptionResIds(int resIds) {
        mOptionsResIds = resIds;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCheckedItem(int item) {
        mCheckedItem = item;
    }

    @SuppressLint("ResourceType")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            mOptionsResIds = savedInstanceState.getInt(KEY_RES_ID);
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mCheckedItem = savedInstanceState.getInt(KEY_CHECKED_ITEM);
        }
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String[] resources = activity.getResources().getStringArray(mOptionsResIds);

            RadioButton[] rb = new RadioButton[resources.length];
            View content = activity.getLayoutInflater().inflate(R.layout.settings_dialog_options, null);
            final ScrollView scrollView = content.findViewById(R.id.settings_scrollview);
            final RadioGroup radioGroup = content.findViewById(R.id.settings_options);
            for (int i = 0; i < resources.length; i++) {
                rb[i] = new RadioButton(activity);
                rb[i].setText(resources[i]);
                if (mCheckedItem == i) {
                    rb[i].setChecked(true);
                    final int id = i;
                    // The scroll is posted because a view's top is only known after layout;
                    // scrolling at once would read 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, rb[id].getTop());
                        }
                    });
                }
                rb[i].setTextColor(ThemeUtils.getResourceFromTheme(activity,android.R.attr.textColorSecondary));
                rb[i].setButtonTintList(ColorStateList.valueOf(ThemeUtils.getResourceFromTheme(activity, R.attr.colorPrimary)));
                // The id equals the index, so the checked id reported later is the array position;
                // for example, picking the third entry sends 2.
                rb[i].setId(i);
                // If the last option is the pre-checked one, a click on it also confirms,
                // since clicking an already checked option fires no checked change.
                if (radioGroup.getCheckedRadioButtonId() >= 0 || i != resources.length - 1
                        || !rb[i].isChecked()) {
                    // Other buttons need no click handler, because picking one changes the checked
                    // item and so reaches the group listener instead.
                    rb[i].setOnClickListener(null);
                } else {
                    rb[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onConfirmed(radioGroup.getCheckedRadioButtonId());
                            }
                            // Play the click sound
                            radioGroup.playSoundEffect(SoundEffectConstants.CLICK);
                            dismiss();
                        }
                    });
                }
                // Adding a checked button makes it the group's checked one, and the test above
                // reads that for every later button.
                radioGroup.addView(rb[i], i);
            }

            // This listener is attached after all buttons are added, so checking the pre-selected
            // one while building sends no confirmation. Any later change confirms the new index
            // and closes the dialog.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (mListener != null) {
                        mListener.onConfirmed(group.getCheckedRadioButtonId());
                    }
                    // Play the click sound
                    group.playSoundEffect(SoundEffectConstants.CLICK);
                    dismiss();
                }
            });

            // Unlike the other dialogs, a null title is passed on unchanged.
            builder.setTitle(mTitle);
            builder.setView(content);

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RES_ID, mOptionsResIds);
        outState.putString(KEY_TITLE, mTitle);
        outState.putInt(KEY_CHECKED_ITEM, mCheckedItem);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This covers cancelling without a button, such as with back, so the listener hears
        // onCancelled in that case as well.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancelled();
        }
    }
}
