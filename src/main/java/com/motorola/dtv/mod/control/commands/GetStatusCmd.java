/*
 * Command 0x34: the three-byte reply gives the battery percentage in byte 0 and two flags in bytes
 * 1 and 2.
 */
package com.motorola.dtv.mod.control.commands;

public class GetStatusCmd extends ModCommand {
    private static final int GETSTATUS_CMD_RESPONSE_LEN = 3;

    public GetStatusResponse getResponse() {
        // Each flag is true only when its byte equals exactly 1. Byte 1 is DTV power and byte 2 is
        // USB, matching the constructor's argument order.
        return new GetStatusResponse(getResponseData()[0], getResponseData()[1] == 1, getResponseData()[2] ==1);
    }
    
    @Override
    protected byte getCommandId() {
        return (byte) 0x34;
    }

    @Override
    protected int getResponseLen() {
        return GETSTATUS_CMD_RESPONSE_LEN;
    }
}
