package com.motorola.dtv.model;

import com.motorola.dtv.dtvexternal.model.SignalLevel;

/**
 * Signal report of the tuner, read from the text written by mod.tuner.service.Signal:
 * lock;cn;berA;perA;berB;perB;berC;perC;rssi. Error rates are scaled by 10000000, RSSI is in dBm.
 * Layer A carries oneSeg and layer B fullSeg.
 */
public class Signal {
    private static final int RATE_SCALE = 10000000;

    private boolean locked;
    private int cn;
    private int berA;
    private int perA;
    private int berB;
    private int perB;
    private double rssi;

    /**
     * A text with fewer than nine fields or a field that is not a number throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public Signal(String text) {
        String[] fields = text.split(";");
        locked = Integer.parseInt(fields[0].trim()) != 0;
        cn = Integer.parseInt(fields[1].trim());
        berA = Integer.parseInt(fields[2].trim());
        perA = Integer.parseInt(fields[3].trim());
        berB = Integer.parseInt(fields[4].trim());
        perB = Integer.parseInt(fields[5].trim());
        rssi = Double.parseDouble(fields[8].trim());
    }

    public double getRssi() {
        return rssi;
    }

    public int getCn() {
        return cn;
    }

    public int getBerA() {
        return berA;
    }

    public int getBerB() {
        return berB;
    }

    public int getPerA() {
        return perA;
    }

    public int getPerB() {
        return perB;
    }

    /**
     * Bars from 0 (no signal) to 4: the lower of the RSSI and C/N grades, capped at 1 when more
     * than half of the layer's packets are in error (the fullSeg limit PlayerController uses) and
     * at 2 above one percent. oneSeg (layer A, QPSK) needs a lower C/N than fullSeg (layer B).
     */
    public int getSignalQuality(boolean oneSeg) {
        if (!locked) {
            return 0;
        }
        int per = oneSeg ? perA : perB;
        if (per >= RATE_SCALE) {
            return 0;
        }
        int rssiBars = rssi >= -65 ? 4 : rssi >= -75 ? 3 : rssi >= -85 ? 2 : 1;
        int cnBars = oneSeg
                ? (cn >= 12 ? 4 : cn >= 8 ? 3 : cn >= 4 ? 2 : 1)
                : (cn >= 22 ? 4 : cn >= 15 ? 3 : cn >= 7 ? 2 : 1);
        int bars = Math.min(rssiBars, cnBars);
        if (per > RATE_SCALE / 2) {
            return 1;
        }
        if (per > RATE_SCALE / 100) {
            return Math.min(bars, 2);
        }
        return bars;
    }

    public SignalLevel toExternalSignalLevel() {
        return new SignalLevel(rssi, berA, berB, perA, perB);
    }
}
