/*
 * Command 0x32: asks the device for a 16-byte challenge, which getChallenge copies out of the
 * reply after a successful processResponse.
 */
package com.motorola.dtv.mod.control.commands;

public class GetChallengeCmd extends ModCommand {
    private static final int GET_CHALLENGE_CMD_RESPONSE_LEN = 16;
    
    /**
     * Must only be called after processResponse has succeeded. Before that, the response data is
     * unset and the copy fails.
     */
    public byte[] getChallenge() {
        byte[] result = new byte[GET_CHALLENGE_CMD_RESPONSE_LEN];
        System.arraycopy(getResponseData(), 0, result, 0, GET_CHALLENGE_CMD_RESPONSE_LEN);
                        
        return result;
    }
    
    @Override
    protected byte getCommandId() {
        return (byte) 0x32;
    }

    @Override
    protected int getResponseLen() {
        return GET_CHALLENGE_CMD_RESPONSE_LEN;
    }
}
