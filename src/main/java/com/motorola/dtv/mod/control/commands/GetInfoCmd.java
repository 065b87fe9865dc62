/*
 * Command 0x31: the two-byte reply becomes a GetInfoResponse, with byte 0 as the protocol version
 * and byte 1 as the firmware version.
 */
package com.motorola.dtv.mod.control.commands;

public class GetInfoCmd extends ModCommand {
    private static final int GETINFO_CMD_RESPONSE_LEN = 2;

    /**
     * Valid only after processResponse has filled the response data.
     */
    public GetInfoResponse getResponse() {
        return new GetInfoResponse(getResponseData()[0], getResponseData()[1]);
    }
    
    @Override
    protected byte getCommandId() {
        return (byte) 0x31;
    }

    @Override
    protected int getResponseLen() {
        return GETINFO_CMD_RESPONSE_LEN;
    }
}
