/*
 * Receives the id of a settings item whose value changed.
 */
package com.motorola.dtv.activity.player.customsettings.model.settings;

public interface SettingsListener {
    void onChanged(int itemId);
}
