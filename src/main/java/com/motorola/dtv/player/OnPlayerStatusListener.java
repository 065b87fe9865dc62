/*
 * Callbacks for tuning results, channel switches, stopping and external revocation, missing raw
 * permission, and video start (with frame size), freeze and timeout.
 */
package com.motorola.dtv.player;

public interface OnPlayerStatusListener {
    public void onTuneSuccess();
    public void onTuneFail();
    public void onChannelSwitch(boolean success);
    public void onChannelSwitchFailed();
    public void onTuneFailedNoRawPermission();
    public void onTuneStopped();
    public void onVideoStarted(int width, int height);
    public void onVideoFrozen();
    public void onVideoTimeout();
    public void onTuneExternalRevoked();
}
