/*
 * Declares the callbacks that player fragments use to reach their host: opening the bottom sheet
 * (one overload per argument set), showing or hiding the settings, about, open-source and system
 * UI views, and reporting channel status, parental blocking, recording, weak signal, EPG,
 * orientation, layout bounds and player-side channel changes.
 */
package com.motorola.dtv.activity.player;

import com.motorola.dtv.activity.player.bottomsheet.BottomSheetFragment;

public interface OnFragmentChangeListener {
    void openBottomSheet(boolean showChild);

    void openBottomSheet(boolean parentRootFolder, BottomSheetFragment.BSType selectedMediaType);

    void showSettings(boolean showLandscape);

    boolean isSettingsHidden();

    void showAbout();

    void hideAbout();

    void showOpenSource();

    void hideOpenSource();

    void showSystemUI();

    void hideSystemUI();

    void hideSettings();

    boolean hideFragment();

    void onChannelOk();

    void onChannelNotAvailable();

    void onChannelBlocked();

    void onChannelUnblocked();

    void blockPip();

    void onRecordingStarted();

    void onRecordingStopped();

    void onLowTVSignal();

    void onEPGUpdated();

    void onResetLockedOrientation();

    void onForceOrientationChange();

    void onViewUpdated(int left, int top, int right, int bottom);

    void channelChangedOnPlayer(int serviceId);
}
