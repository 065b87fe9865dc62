/*
 * Holds the two raw bytes of the info reply, protocol version then firmware version, exactly as
 * GetInfoCmd passes them in, with no conversion.
 */
package com.motorola.dtv.mod.control.commands;

public class GetInfoResponse {
    private byte mProtocolVersion;
    private byte mFirmwareVersion;

    public GetInfoResponse(byte protocolVersion, byte firmwareVersion) {
        mProtocolVersion = protocolVersion;
        mFirmwareVersion = firmwareVersion;
    }

    public byte getProtocolVersion() {
        return mProtocolVersion;
    }

    public byte getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
