/*
 * Row with a title and a description that calls the subclass's setAction when tapped.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.util.DTVPreference;

public abstract class ButtonSettingsItem extends BaseSettingsItem {
    protected TextView mItemTitle;
    protected TextView mItemDescription;
    private int mDescriptionResId;

    public ButtonSettingsItem(int titleResId, int descriptionResId) {
        super(titleResId);
        this.mDescriptionResId = descriptionResId;
    }

    @Override
    public View getView(final Context context, final FragmentManager fragmentManager,
                        boolean showRipple) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no row is built, and the caller gets null.
        if (inflater == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.settings_item_button, null);
        mItemTitle = view.findViewById(R.id.settings_title);
        mItemTitle.setText(mTitleResId);

        mItemDescription = view.findViewById(R.id.settings_description);
        mItemDescription.setText(mDescriptionResId);
        // The enable state comes from the password-enable preference, then updateView refreshes
        // the row; both are no-ops here and matter only when a subclass overrides them.
        setEnabled(DTVPreference.getPasswordEnable(context));
        updateView(context);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to setAction; this path does not check the base class's password
                // flag.
                setAction(context, fragmentManager);
            }
        });

        return view;
    }

    protected abstract void setAction(Context ctx, FragmentManager fragmentManager);

    @Override
    public void setEnabled(boolean enable) {
    }

    @Override
    public void updateView(Context ctx) {
    }
}
