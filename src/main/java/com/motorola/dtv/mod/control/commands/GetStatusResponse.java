/*
 * Holds the decoded status reply: battery percentage, DTV power state and USB state.
 */
package com.motorola.dtv.mod.control.commands;

public class GetStatusResponse {
    private int mBatteryPercentage;
    private boolean mUSBOn;
    private boolean mDTVPowerOn;
    
    /**
     * The parameters run DTV power first, then USB, which is the reverse of the field declaration
     * order. Callers must keep to this order.
     */
    public GetStatusResponse(int batteryPercentage, boolean DTVPowerOn, boolean USBOn) {
        mBatteryPercentage = batteryPercentage;
        mDTVPowerOn = DTVPowerOn;
        mUSBOn = USBOn;
    }
    
    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }
    
    public boolean getDTVPowerOn() {
        return mDTVPowerOn;
    }
    
    public boolean getUsbOn() {
        return mUSBOn;
    }
}
