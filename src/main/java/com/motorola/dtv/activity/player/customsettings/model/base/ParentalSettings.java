/*
 * A password-guarded switch that keeps the parental rating and password-enable preferences equal
 * to its checked state. Turning it on while a password already exists happens at once. Turning it
 * off, or turning it on with no password yet, goes through the password dialog.
 * onPasswordConfirmed then toggles, using the context and flag saved in setAction.
 */
package com.motorola.dtv.activity.player.customsettings.model.base;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem;
import com.motorola.dtv.util.DTVPreference;

public class ParentalSettings extends SwitchSettingsItem {

    private Context mContext;
    /**
     * This is true when no password was stored at tap time, so the confirm toast says a password
     * was set rather than unlocked.
     */
    private boolean mIsNewPassword;

    public ParentalSettings() {
        super(R.string.settings_parental, R.string.settings_parental_description);
        setHasPassword(true);
    }

    @Override
    protected void setAction(Context context, FragmentManager fragmentManager) {
        mIsNewPassword = (DTVPreference.getPassword(context) == null);
        // The application context is kept because onPasswordConfirmed runs later and receives no
        // context.
        mContext = context.getApplicationContext();
        if (!mSwitchView.isChecked() && DTVPreference.getPassword(context) != null) {
            toggle(context);
            Toast.makeText(context, R.string.settings_parental_lock, Toast.LENGTH_SHORT).show();
            onChanged();
        } else {
            showPasswordDialog(context, fragmentManager);
        }
        // These writes run before the dialog returns, so on the dialog path they store the
        // unchanged state; the toggle on confirm writes the preferences again.
        DTVPreference.setParentalRating(context, mSwitchView.isChecked());
        DTVPreference.setPasswordEnable(context, mSwitchView.isChecked());
    }

    @Override
    protected void onPasswordConfirmed(FragmentManager fragmentManager) {
        toggle(mContext);
        if (mIsNewPassword) {
            Toast.makeText(mContext, R.string.settings_parental_password_set, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, R.string.settings_parental_unlock, Toast.LENGTH_SHORT).show();
        }
        onChanged();
    }

    @Override
    protected boolean getIsChecked(final Context context) {
        return DTVPreference.getParentalRating(context);
    }

    private void toggle(Context context) {
        mSwitchView.toggle();
        DTVPreference.setParentalRating(context, mSwitchView.isChecked());
        DTVPreference.setPasswordEnable(context, mSwitchView.isChecked());
    }

    @Override
    public void initialize(Context context) {

    }
}
