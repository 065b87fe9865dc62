/*
 * Holds oneseg, SD and HD counts; toString joins them with colons in that order, so counts 3, 10
 * and 2 give 3:10:2.
 */
package com.motorola.dtv.checkin.model;

public class CheckinScan {
    private int onesegCount;
    private int sdCount;
    private int hdCount;

    public CheckinScan(int onesegCount, int sdCount, int hdCount) {
        this.onesegCount = onesegCount;
        this.sdCount = sdCount;
        this.hdCount = hdCount;
    }

    public String toString() {
        return Integer.toString(onesegCount) + ":" + Integer.toString(sdCount) + ":" + Integer.toString(hdCount);
    }
}
