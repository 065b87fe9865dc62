/*
 * Title-only row with no action. Its layout gets the base class's empty click listener, and
 * initialize and updateView do nothing, so the row stays as it was built.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;

public class SubtitleSettingsItem extends BaseSettingsItem {
    private LinearLayout mLayout;

    public SubtitleSettingsItem(int titleResId) {
        super(titleResId);
    }

    @Override
    public void setEnabled(boolean enable) {
        // Ignored until getView has created the layout.
        if (mLayout != null) {
            mLayout.setEnabled(enable);
        }
    }

    @Override
    public View getView(Context ctx, FragmentManager fragmentManager,
                        boolean showRipple) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        View item = inflater.inflate(R.layout.settings_item_subtitle, null);

        mLayout = item.findViewById(R.id.about);
        // The empty listener makes the layout clickable without running anything.
        mLayout.setOnClickListener(mStubClickListener);

        TextView title = item.findViewById(R.id.settings_title);
        title.setText(mTitleResId);
        return item;
    }

    @Override
    public void initialize(Context ctx) {
    }

    @Override
    public void updateView(Context ctx) {
    }
}
