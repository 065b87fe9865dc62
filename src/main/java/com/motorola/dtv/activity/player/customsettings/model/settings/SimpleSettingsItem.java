/*
 * Row showing only a title. A tap runs setAction directly, or, when the password flag is set,
 * first asks for the password and runs setAction once it is confirmed.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;

public abstract class SimpleSettingsItem extends BaseSettingsItem {
    private LinearLayout mLayout;
    /**
     * Application context kept from getView, because onPasswordConfirmed gets no context to pass
     * to setAction.
     */
    private Context mContext;

    public SimpleSettingsItem(int titleResId) {
        super(titleResId);
    }

    @Override
    public void setEnabled(boolean enable) {
        // Before getView runs there is no layout, so the call is ignored.
        if (mLayout != null) {
            mLayout.setEnabled(enable);
        }
    }

    @Override
    public View getView(final Context ctx, final FragmentManager fragmentManager,
                        boolean showRipple) {
        mContext = ctx.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        View item = inflater.inflate(R.layout.settings_item_simple, null);
        mLayout = item.findViewById(R.id.about);
        TextView title = item.findViewById(R.id.settings_title);
        title.setText(mTitleResId);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password flag is read at tap time, so a subclass can change it after the row
                // is built.
                if (getHasPassword()) {
                    showPasswordDialog(ctx, fragmentManager);
                } else {
                    setAction(ctx);
                }
            }
        });
        return item;
    }

    @Override
    protected void onPasswordConfirmed(FragmentManager fragmentManager) {
        setAction(mContext);
    }

    protected abstract void setAction(Context ctx);
}
