package com.motorola.dtv.player;

/**
 * Class for listening to changes in the connection status of audio devices
 */
public interface AudioOutputListener {
    /**
     * Carries no details. Implementations read the current state themselves.
     */
    public void onAudioSelectionChanged();
}
