/*
 * Base for one row of the player's custom settings list. Each subclass inflates its own row in
 * getView, while this class holds what every row shares: the title resource, an id passed to a
 * SettingsListener through onChanged, a password flag and a ripple animation. When a subclass
 * finds the password flag set, it calls showPasswordDialog, and that dialog's confirm and cancel
 * callbacks reach the onPasswordConfirmed and onPasswordCancelled hooks. showRippleEffect and
 * stopRippleEffect share one RippleLooper field, so at most one ripple is tracked per item.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsPasswordDialog;
import com.motorola.dtv.activity.player.customsettings.dialog.SettingsPasswordInterface;
import com.motorola.dtv.discovery.RippleLooper;
import com.motorola.dtv.util.DTVPreference;

public abstract class BaseSettingsItem {
    /**
     * Package-private so subclasses read it directly when they set their title text.
     */
    int mTitleResId;

    private int mItemId;
    private SettingsListener mListener;
    private RippleLooper mRippleLooper;
    private boolean mHasPassword;

    /**
     * Does nothing when tapped; giving it to a view marks that view clickable, so the row takes
     * taps without running any action.
     */
    View.OnClickListener mStubClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public BaseSettingsItem(int titleResId) {
        this.mTitleResId = titleResId;
        this.mHasPassword = false;
    }

    boolean getHasPassword() {
        return mHasPassword;
    }

    protected void setHasPassword(boolean hasPassword) {
        this.mHasPassword = hasPassword;
    }

    public void setItemId(int id) {
        mItemId = id;
    }

    public int getItemId() {
        return mItemId;
    }

    public void setOnChangeListener(SettingsListener listener) {
        mListener = listener;
    }

    /**
     * Default no-op; subclasses override it to go on with the action the password dialog guarded.
     */
    protected void onPasswordConfirmed(FragmentManager fragmentManager) {
        // Ignore
    }

    protected void onPasswordCancelled() {
        // Ignore
    }

    protected void showPasswordDialog(final Context ctx, final FragmentManager fragmentManager) {
        SettingsPasswordDialog fragment = new SettingsPasswordDialog();
        SettingsPasswordInterface listener = new SettingsPasswordInterface() {
            @Override
            public void onConfirmed() {
                onPasswordConfirmed(fragmentManager);
            }

            @Override
            public void onCancelled() {
                onPasswordCancelled();
            }
        };
        // A stored password means the user must enter it; with none stored, the dialog is titled
        // for creating a new one.
        if (DTVPreference.getPassword(ctx) != null) {
            fragment.setTitle(ctx.getString(R.string.settings_dialog_title_password));
        } else {
            fragment.setTitle(ctx.getString(R.string.settings_dialog_new_password));
        }
        fragment.setListener(listener);

        // The tag is the concrete subclass's simple name, so each item type shows its dialog under
        // its own tag.
        fragment.show(fragmentManager, getClass().getSimpleName());
    }

    /**
     * Does nothing when no listener was set; otherwise it reports this item's id, which is 0 until
     * setItemId is called.
     */
    protected void onChanged() {
        if (mListener != null) {
            mListener.onChanged(mItemId);
        }
    }

    public abstract View getView(final Context ctx, final FragmentManager fragmentManager,
                                 boolean showRipple);

    public abstract void setEnabled(boolean enable);

    protected boolean isRippleEffectAvailable() {
        return false;
    }

    protected boolean isEnabled(Context ctx) {
        return true;
    }

    public abstract void initialize(Context ctx);

    public abstract void updateView(Context ctx);

    public boolean canShow(Context ctx) {
        return true;
    }

    public void shutdown(Context ctx) {
    }

    void showRippleEffect(Context context, View view) {
        // Stopping the previous looper first keeps a repeated call from leaving an older ripple
        // running.
        if (mRippleLooper != null) {
            mRippleLooper.stop();
        }

        mRippleLooper = new RippleLooper(context, view);
        Drawable drawable = context.getDrawable(R.drawable.blue_ripple);
        view.setBackground(drawable);
        mRippleLooper.setView(view);
        mRippleLooper.start();
    }

    void stopRippleEffect(Context context, View view) {
        // The background is reset to transparent and the looper dropped only when a ripple was
        // started, so a second call does nothing.
        if (mRippleLooper != null) {
            mRippleLooper.stop();
            int backgroundColor = context.getColor(R.color.transparent);
            view.setBackgroundColor(backgroundColor);
            mRippleLooper = null;
        }
    }
}
