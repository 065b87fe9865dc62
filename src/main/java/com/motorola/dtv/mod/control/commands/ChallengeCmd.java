/*
 * Command 0x33: sends the computed challenge answer as its parameters and expects no reply
 * payload.
 */
package com.motorola.dtv.mod.control.commands;

public class ChallengeCmd extends ModCommand {
    public ChallengeCmd(byte[] challenge) {
        setParameters(challenge);
    }

    @Override
    protected byte getCommandId() {
        return (byte) 0x33;
    }

    @Override
    protected int getResponseLen() {
        // Zero means a successful reply is only the four framing bytes.
        return 0;
    }
}
