/*
 * Callback contract that hands back a confirmed integer value or reports cancellation.
 */
package com.motorola.dtv.activity.player.customsettings.dialog;

public interface SettingsCustomInterface {
    void onConfirmed(int value);

    void onCancelled();
}
