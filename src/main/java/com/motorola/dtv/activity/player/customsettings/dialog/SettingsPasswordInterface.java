/*
 * Callback contract reporting an accepted password or a cancelled dialog.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

public interface SettingsPasswordInterface {
    void onConfirmed();
    void onCancelled();
}
