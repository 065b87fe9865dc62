/*
 * Builds a settings row that shows only a title, inflating a new view on each getView call. It
 * attaches the base class's mStubClickListener to the row, and subclasses add nothing beyond the
 * title resource passed to the constructor.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.dtv.R;

public abstract class HeaderSettingsItem extends BaseSettingsItem {
    public HeaderSettingsItem(int titleResId) {
        super(titleResId);
    }

    @Override
    public View getView(Context activity, FragmentManager fragmentManager, boolean hasFocus) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerSettingsLayout = inflater.inflate(R.layout.settings_item_header, null);
        headerSettingsLayout.setOnClickListener(mStubClickListener);

        ((TextView) headerSettingsLayout.findViewById(R.id.settings_title)).setText(mTitleResId);
        return headerSettingsLayout;
    }
}
