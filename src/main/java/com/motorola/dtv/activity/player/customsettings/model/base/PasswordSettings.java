/*
 * A password-guarded button for changing the password that acts only while the password feature is
 * on. The first dialog checks the current password. On confirm, the stored password is cleared and
 * a second dialog is shown with no password stored. If that second dialog is cancelled, the old
 * password is put back.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;
import android.util.TypedValue;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.ButtonSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class PasswordSettings extends ButtonSettingsItem {

    /**
     * This flag tells the first dialog from the second and is reset to true on each tap.
     */
    private boolean mFirstPassword = true;
    private Context mContext;
    private String mPassword;

    public PasswordSettings() {
        super(R.string.settings_password, R.string.settings_password_description);
        setHasPassword(true);
    }

    @Override
    protected void setAction(final Context context, FragmentManager fragmentManager) {
        if (DTVPreference.getPasswordEnable(context)) {
            mContext = context.getApplicationContext();
            mFirstPassword = true;
            showPasswordDialog(context, fragmentManager);
        }
    }

    @Override
    protected void onPasswordConfirmed(FragmentManager fragmentManager) {
        if (mFirstPassword) {
            mFirstPassword = false;
            mPassword = DTVPreference.getPassword(mContext);
            // The old password is kept in mPassword so that cancelling the second dialog can
            // restore it.
            DTVPreference.setPassword(mContext, null);
            showPasswordDialog(mContext, fragmentManager);
        }
    }

    @Override
    protected void onPasswordCancelled() {
        if (!mFirstPassword) {
            // Cancelling the first dialog changes nothing, since the password was not cleared yet.
            DTVPreference.setPassword(mContext, mPassword);
        }
    }

    @Override
    public void updateView(Context context) {
        // Title and description are dimmed to the theme's disabledAlpha while the password feature
        // is off, which matches setAction ignoring taps then.
        if (DTVPreference.getPasswordEnable(context)) {
            mItemTitle.setAlpha(1.0f);
            mItemDescription.setAlpha(1.0f);
        } else {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
            mItemTitle.setAlpha(value.getFloat());
            mItemDescription.setAlpha(value.getFloat());
        }
    }

    @Override
    public void initialize(Context context) {

    }
}
