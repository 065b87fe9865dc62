/*
 * Row showing a title and the current choice; tapping it opens a single-choice dialog, after a
 * password dialog when the password flag is set. The subclass supplies the chosen index through
 * getCheckedItem and applies a new choice in setAction. After that, updateView redraws the option
 * text and dims the row while isEnabled is false. A ripple can highlight the row until its first
 * tap.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsSpinnerDialog;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsSpinnerInterface;

public abstract class SpinnerSettingsItem extends BaseSettingsItem {
    /**
     * Array resource listed in the choice dialog.
     */
    protected int mOptionsResIds;
    /**
     * Array resource whose entry is shown on the row; it equals mOptionsResIds unless a shorter
     * list was given. getCheckedItem indexes both arrays.
     */
    private int mShortOptionsResIds;
    private View mSettingsItem;
    private TextView mTitleView;
    private TextView mTitleOptionView;
    private int mDisabledTextResId;
    /**
     * True only while the caller asked for a ripple, the subclass allows one and the row has not
     * yet been tapped.
     */
    private boolean mShowRipple = false;
    private Context mContext;
    /**
     * Set only by the four-argument constructor, so mDisabledTextResId is used only when it was
     * supplied.
     */
    private boolean mHasDisabledText = false;

    public SpinnerSettingsItem(int titleResId, int optionsResIds) {
        super(titleResId);
        mOptionsResIds = optionsResIds;
        mShortOptionsResIds = optionsResIds;
    }

    public SpinnerSettingsItem(int titleResId, int optionsResIds, int shortOptionsResIds) {
        super(titleResId);
        mOptionsResIds = optionsResIds;
        mShortOptionsResIds = shortOptionsResIds;
    }

    public SpinnerSettingsItem(int titleResId, int optionsResIds, int shortOptionsResIds,
                               int disabledTextResId) {
        super(titleResId);
        mOptionsResIds = optionsResIds;
        mShortOptionsResIds = shortOptionsResIds;
        mDisabledTextResId = disabledTextResId;
        mHasDisabledText = true;
    }

    @Override
    public void setEnabled(boolean enable) {
        if (mSettingsItem != null) {
            mSettingsItem.setEnabled(enable);
        }
        if (mTitleOptionView != null) {
            mTitleOptionView.setEnabled(enable);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final Context ctx, final FragmentManager fragmentManager,
                        boolean showRipple) {
        mContext = ctx.getApplicationContext();
        // A ripple needs both the caller's request and isRippleEffectAvailable, which is false
        // unless a subclass overrides it.
        mShowRipple = showRipple && isRippleEffectAvailable();

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        mSettingsItem = inflater.inflate(R.layout.settings_item_spinner, null);
        mTitleView = mSettingsItem.findViewById(R.id.settings_title);
        mTitleView.setText(mTitleResId);

        mTitleOptionView = mSettingsItem.findViewById(R.id.spinner_title);
        // mTitleOptionView has to be found before this point, because setEnabled and updateView
        // both use it.
        setEnabled(isEnabled(ctx));
        updateView(ctx);

        mSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHasPassword()) {
                    showPasswordDialog(ctx, fragmentManager);
                } else {
                    showOptionDialog(ctx, fragmentManager);
                }

                // The first tap ends the ripple for good, so later updateView calls no longer
                // restart it.
                if (mShowRipple) {
                    mShowRipple = false;
                    stopRippleEffect(ctx, mSettingsItem);
                }
            }
        });

        return mSettingsItem;
    }

    @Override
    protected void onPasswordConfirmed(FragmentManager fragmentManager) {
        // Uses the application context saved in getView, because the password callback carries
        // none.
        showOptionDialog(mContext, fragmentManager);
    }

    private void showOptionDialog(final Context ctx, final FragmentManager fragmentManager) {
        SettingsSpinnerInterface listener = new SettingsSpinnerInterface() {
            @Override
            public void onConfirmed(int item) {
                // The choice is applied first, then the row is redrawn so its text shows the new
                // value.
                setAction(ctx, fragmentManager, item);
                updateView(ctx);
            }

            @Override
            public void onCancelled() {
            }
        };
        SettingsSpinnerDialog fragment = new SettingsSpinnerDialog();
        fragment.setTitle(ctx.getString(mTitleResId));
        fragment.setOptionResIds(mOptionsResIds);
        // Preselects the current value, so the dialog opens on it.
        fragment.setCheckedItem(getCheckedItem(ctx));
        fragment.setListener(listener);

        fragment.show(fragmentManager, getClass().getSimpleName());
    }

    @Override
    public void updateView(Context ctx) {
        boolean isEnabled = isEnabled(ctx);
        boolean showDisabledText = showDisabledText();
        String[] options = ctx.getResources().getStringArray(mShortOptionsResIds);
        // The disabled text replaces the option only when the item is disabled, a disabled text
        // was given and showDisabledText allows it. Otherwise the checked index picks a short
        // entry: index 2 in a three-entry array shows the third one. The index must fall within
        // the short array.
        if (!isEnabled && mHasDisabledText && showDisabledText) {
            mTitleOptionView.setText(mDisabledTextResId);
        } else {
            mTitleOptionView.setText(options[getCheckedItem(ctx)]);
        }

        if (isEnabled) {
            mTitleView.setAlpha(1.0f);
            mTitleOptionView.setAlpha(1.0f);
        } else {
            // The disabled look takes its opacity from the theme's disabledAlpha attribute and
            // applies it to both text views.
            TypedValue value = new TypedValue();
            ctx.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
            float alpha = value.getFloat();
            mTitleView.setAlpha(alpha);
            mTitleOptionView.setAlpha(alpha);
        }

        // While the flag is set, every refresh starts a new ripple; showRippleEffect stops the old
        // looper first.
        if (mShowRipple) {
            showRippleEffect(ctx, mSettingsItem);
        }
    }

    protected abstract int getCheckedItem(Context ctx);

    protected abstract void setAction(Context ctx, FragmentManager fragmentManager, int item);

    protected boolean showDisabledText() {
        return true;
    }
}
