/*
 * Applies audio settings from a media descriptor and from the node's property anchors to an
 * Android MediaPlayer. Sound level and balance map to the player's left and right volume. Bass and
 * treble create audio effects on the player's audio session. Descriptor values are applied first,
 * and then the anchors, so an anchor's value overrides the descriptor's value for the same
 * property.
 */
package com.motorola.dtv.ginga.formatter;

import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.view.View;

import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLPropertyAnchor;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.Map;

public class AudioFormatter implements IMediaFormatter {

    /**
     * Maps descriptor parameter names to string values. A value ending in "%" is divided by 100,
     * and any other value is parsed as a plain float.
     */
    private Map<String, String> descriptorParameters;

    private final MediaPlayer mediaPlayer;
    private NCLNode node;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    /**
     * This is the last sound level applied, and it starts at full volume. Balance scales both
     * channels by it.
     */
    private float soundVolume = 1;

    public AudioFormatter(Map<String, String> descriptorParameters, MediaPlayer mediaPlayer) {
        super();
        this.descriptorParameters = descriptorParameters;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void formatMedia(View view, Uri uri) throws GingaException {
        // Order matters: sound level and balance both call setVolume, which replaces both channel
        // levels; balance scales the last sound level, and a sound level applied later replaces it.
        String soundLevel = descriptorParameters.get("soundLevel");
        updateVolume(soundLevel);

        String balanceLevel = descriptorParameters.get("balanceLevel");
        updateBalance(balanceLevel);

        String bassLevel = descriptorParameters.get("bassLevel");
        updateBass(bassLevel);

        String trebleLevel = descriptorParameters.get("trebleLevel");
        updateTreble(trebleLevel);
        // The anchors are only read when setNode was called before this method; with no node this
        // step does nothing.
        updateAnchorValues();
    }

    private void updateTreble(String trebleLevel) {
        int id = this.mediaPlayer.getAudioSessionId();
        if (trebleLevel != null) {
            float volume;
            if (trebleLevel.endsWith("%")) {
                // "80%" parses to 0.8. A value that is not a number throws NumberFormatException
                // out of formatMedia.
                volume = Float.parseFloat(trebleLevel.substring(0, trebleLevel.length() - 1)) / 100;
            } else {
                volume = Float.parseFloat(trebleLevel);
            }
            // Priority 0 on the player's audio session; a new effect replaces the previous one.
            if (equalizer != null) {
                equalizer.release();
            }
            // The previous equalizer is released before it is replaced, so only one treble
            // equalizer stays attached to the session.
            Equalizer eq = new Equalizer(0, id);
            equalizer = eq;
            treble(eq, volume);
            eq.setEnabled(true);
        }
    }

    private void updateBass(String bassLevel) {
        int id = this.mediaPlayer.getAudioSessionId();
        if (bassLevel != null) {
            float volume;
            if (bassLevel.endsWith("%")) {
                volume = Float.parseFloat(bassLevel.substring(0, bassLevel.length() - 1)) / 100;
            } else {
                volume = Float.parseFloat(bassLevel);
            }
            if (bassBoost != null) {
                bassBoost.release();
            }
            BassBoost bb = new BassBoost(0, id);
            bassBoost = bb;
            // Strength is the level on the 0 to 1000 scale, so "50%" gives 0.5 and a strength of 500.
            bb.setStrength((short)(1000 * volume));
            bb.setEnabled(true);
        }
    }

    private void updateBalance(String balanceLevel) {
        if (balanceLevel != null) {
            float balance;
            if (balanceLevel.endsWith("%")) {
                balance = Float.parseFloat(balanceLevel.substring(0, balanceLevel.length() - 1)) / 100;
            } else {
                balance = Float.parseFloat(balanceLevel);
            }
            float left;
            float rigth;

            // Only the channel opposite the balance sign changes: "30%" gives 0.3, so left stays at
            // the sound level and right becomes 0.7 of it.
            if (balance < 0) {
                left = 1 + balance;
            } else {
                left = 1;
            }
            if (balance > 0) {
                rigth = 1 - balance;
            } else {
                rigth = 1;
            }
            // Without an earlier sound level, "-40%" gives left 0.6 and right 1.0 at the default
            // full volume.
            mediaPlayer.setVolume(left * soundVolume, rigth * soundVolume);
        }
    }

    private void updateVolume(String soundLevel) {
        if (soundLevel != null) {
            float volume;
            if (soundLevel.endsWith("%")) {
                volume = Float.parseFloat(soundLevel.substring(0, soundLevel.length() - 1)) / 100;
            } else {
                volume = Float.parseFloat(soundLevel);
            }
            // The level is stored so a balance applied later scales this value rather than full
            // volume.
            soundVolume = volume;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void updateAnchorValues() {
        if (this.node instanceof NCLMedia) {
            NCLMedia nclMedia = (NCLMedia) node;
            for (NCLPropertyAnchor nclProperty : nclMedia.getPropertyAnchor()) {
                int i;
                // Each property name is first mapped to an index, and the index then selects the
                // update. The anchor list order decides which setting wins, and a soundLevel
                // anchor after balanceLevel resets both channels.
                switch (nclProperty.getName()) {
                    case "balanceLevel":
                        i = 0;
                        break;
                    case "soundLevel":
                        i = 1;
                        break;
                    case "bassLevel":
                        i = 2;
                        break;
                    case "trebleLevel":
                        i = 3;
                        break;
                    default:
                        i = -1;
                        break;
                }
                switch (i) {
                    case 0:
                        updateBalance(nclProperty.getValue());
                        break;
                    case 1:
                        updateVolume(nclProperty.getValue());
                        break;
                    case 2:
                        updateBass(nclProperty.getValue());
                        break;
                    case 3:
                        updateTreble(nclProperty.getValue());
                        break;
                    default:
                        // Any anchor other than the four audio properties is ignored.
                        break;
                }
            }
        }
    }

    // Adjusts the upper half of the equalizer bands from the level of the band below each one.
    private void treble(Equalizer eq, float percentil) {
        short nBandas = eq.getNumberOfBands();
        // With 5 bands the middle is 2, so bands 2 to 4 change. Band 2 reads band 1, and each
        // later band reads the level just written to the band below it.
        short meio = (short) (nBandas / 2);
        for (int i = meio; i < nBandas; i++) {
            short nivel = eq.getBandLevel((short) (i - 1));
            eq.setBandLevel((short) i,
                    (short) ((i - meio) * percentil + nivel * (1 - percentil / 100)));
        }
    }

    /**
     * @param node
     *            the node to set
     */
    public void setNode(NCLNode node) {
        this.node = node;
    }

}
