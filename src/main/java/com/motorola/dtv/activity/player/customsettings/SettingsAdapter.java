/*
 * Holds the ordered list of settings items and turns each one into a view on request for
 * SettingsLinearLayout, passing along the change listener and the ripple flag; setSettings stores
 * the caller's list reference as given.
 */
package com.motorola.dtv.activity.player.customsettings;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.activity.player.customsettings.model.settings.BaseSettingsItem;
import com.motorola.dtv.activity.player.customsettings.model.settings.SettingsListener;
import com.motorola.dtv.activity.player.customsettings.model.settings.SubtitleSettingsItem;

import java.util.List;

public class SettingsAdapter {
    private List<BaseSettingsItem> mItens;
    private SettingsListener mListener;
    /**
     * Passed to every item when its view is built, so it must be set before
     * SettingsLinearLayout.setAdapter runs.
     */
    private boolean mRippleRunning = false;

    void registerListener(SettingsListener listener) {
        mListener = listener;
    }

    public void setSettings(List<BaseSettingsItem> itens) {
        mItens = itens;
    }

    public int getCount() {
        return (mItens == null) ? 0 : mItens.size();
    }

    void setRippleRunning(boolean run) {
        mRippleRunning = run;
    }

    /**
     * Returns null only when no list is set or the list is empty; otherwise the index must be in
     * range, because List.get throws for any other position.
     */
    BaseSettingsItem getItem(int whichItem) {
        BaseSettingsItem item = null;
        if (mItens != null && !mItens.isEmpty()) {
            item = mItens.get(whichItem);
        }
        return item;
    }

    public View getView(int whichItem, Context context, FragmentManager manager) {
        BaseSettingsItem item = getItem(whichItem);
        if (mListener != null) {
            item.setOnChangeListener(mListener);
        }
        return (item == null) ? null : item.getView(context, manager, mRippleRunning);
    }

    /**
     * SettingsLinearLayout adds no divider after a subtitle item.
     */
    boolean isSubtitle(int whichItem) {
        return (getItem(whichItem) instanceof SubtitleSettingsItem);
    }

    /**
     * Lets each item release what it holds; SettingsFragment calls it from onDestroy.
     */
    void shutdownItems(Context context) {
        if (mItens != null) {
            for (BaseSettingsItem item : mItens) {
                item.shutdown(context);
            }
        }
    }
}
