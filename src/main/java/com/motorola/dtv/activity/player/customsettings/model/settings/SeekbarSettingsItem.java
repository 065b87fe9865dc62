package com.motorola.dtv.activity.player.customsettings.model.settings;

import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.motorola.dtv.R;

/**
 * Builds a settings row with a title and a seek bar ranging from 0 to 100. Subclasses supply the
 * current value through getProgress and react to drag events through the abstract hooks. getView
 * routes the bar's callbacks to those hooks, together with the context it was given. mSeekbar
 * refers to the most recently created bar, so updateView must not run before getView.
 */
public abstract class SeekbarSettingsItem extends BaseSettingsItem {
    /**
     * getProgress values outside 0 to 100 are clamped by SeekBar, so subclasses should scale to
     * this range.
     */
    private static final int MAX_PROGRESS = 100;
    private SeekBar mSeekbar;

    public SeekbarSettingsItem(int titleResId) {
        super(titleResId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Before getView has created the bar, enabling or disabling does nothing, and the state is
        // not remembered for later.
        if (mSeekbar != null) {
            mSeekbar.setEnabled(enabled);
        }
    }

    @Override
    public View getView(final Context activity, FragmentManager fragmentManager, boolean hasFocus) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View seekbarSettingsLayout = inflater.inflate(R.layout.settings_item_seekbar, null);
        seekbarSettingsLayout.setOnClickListener(mStubClickListener);

        ((TextView) seekbarSettingsLayout.findViewById(R.id.settings_title)).setText(mTitleResId);
        mSeekbar = seekbarSettingsLayout.findViewById(R.id.settings_seekbar);

        mSeekbar.setMax(MAX_PROGRESS);
        // The initial value is set before the change listener is attached, so loading it does not
        // reach the onProgressChanged hook.
        updateView(activity);

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekbarSettingsItem.this.onStopTrackingTouch(activity, seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                SeekbarSettingsItem.this.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekbarSettingsItem.this.onProgressChanged(activity, seekBar, progress, fromUser);
            }
        });

        return seekbarSettingsLayout;
    }

    @Override
    public void updateView(Context activity) {
        mSeekbar.setProgress(getProgress(activity));
    }

    protected abstract int getProgress(Context activity);

    protected abstract void onProgressChanged(final Context activity, SeekBar seekBar,
            int progress, boolean fromUser);

    protected abstract void onStartTrackingTouch(final SeekBar seekBar);

    protected abstract void onStopTrackingTouch(final Context activity, SeekBar seekBar);
}
