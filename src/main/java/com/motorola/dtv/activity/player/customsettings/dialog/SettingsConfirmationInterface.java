/*
 * Callback contract for a plain confirm or cancel, with no value.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

public interface SettingsConfirmationInterface {
    void onConfirmed();
    void onCancelled();
}
