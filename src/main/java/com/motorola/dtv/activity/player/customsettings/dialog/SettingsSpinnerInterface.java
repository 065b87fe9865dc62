/*
 * Callback contract that hands back the chosen option's position or reports cancellation.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

public interface SettingsSpinnerInterface {
    void onConfirmed(int position);
    void onCancelled();
}
