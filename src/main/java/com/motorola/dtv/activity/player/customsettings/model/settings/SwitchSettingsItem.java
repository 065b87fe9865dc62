/*
 * Row with a title, a description and a switch whose checked state comes from the subclass's
 * getIsChecked, not from the switch itself. A touch that ends on the switch calls setAction while
 * isEnabled holds. The listener consumes every touch event, so the shown state changes only when
 * getView or updateView re-reads getIsChecked. enableDisableItem applies isEnabled to the switch
 * and dims all three views when the item is disabled.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;

public abstract class SwitchSettingsItem extends BaseSettingsItem {
    protected Switch mSwitchView;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private int mDescriptionResId;

    public SwitchSettingsItem(int titleResId, int descriptionResId) {
        super(titleResId);
        this.mDescriptionResId = descriptionResId;
    }

    @Override
    public void setEnabled(boolean enable) {
        if (mSwitchView != null) {
            mSwitchView.setEnabled(enable);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final Context ctx, final FragmentManager fragmentManager,
                        boolean showRipple) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.settings_item_switch, null);
        // The empty listener makes the whole row clickable without an action, so only the switch
        // reacts.
        view.setOnClickListener(mStubClickListener);

        mTitleView = view.findViewById(R.id.settings_title);
        mDescriptionView = view.findViewById(R.id.settings_description);
        mTitleView.setText(mTitleResId);
        mDescriptionView.setText(mDescriptionResId);

        mSwitchView = view.findViewById(R.id.settings_switch);
        mSwitchView.setChecked(getIsChecked(ctx));
        mSwitchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts once per gesture, on ACTION_UP, and only while isEnabled is true; returning
                // true for every event keeps the switch from toggling or handling the touch
                // itself.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && isEnabled(ctx)) {
                    setAction(ctx, fragmentManager);
                }
                return true;
            }
        });
        enableDisableItem(ctx);
        // With state saving off, the framework cannot restore an old checked state over the value
        // from getIsChecked.
        mSwitchView.setSaveEnabled(false);
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableDisableItem(Context ctx) {
        boolean isEnabled = isEnabled(ctx);
        // isEnabled is checked again here, so this replaces whatever an earlier setEnabled call
        // set.
        mSwitchView.setEnabled(isEnabled);

        if (isEnabled) {
            mSwitchView.setAlpha(1.0f);
            mTitleView.setAlpha(1.0f);
            mDescriptionView.setAlpha(1.0f);
        } else {
            TypedValue value = new TypedValue();
            // The disabled look takes its opacity from the theme's disabledAlpha attribute.
            ctx.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
            float alpha = value.getFloat();
            mSwitchView.setAlpha(alpha);
            mTitleView.setAlpha(alpha);
            mDescriptionView.setAlpha(alpha);
        }
    }

    @Override
    public void updateView(Context ctx) {
        // Needs getView to have run first, since the views are null before then.
        mSwitchView.setChecked(getIsChecked(ctx));
        enableDisableItem(ctx);
    }

    protected abstract boolean getIsChecked(Context ctx);

    protected abstract void setAction(Context ctx, FragmentManager fragmentManager);
}
