/*
 * Command 0x35: one parameter byte, 1 to power the DTV on and 0 to power it off. The reply carries
 * a one-byte payload.
 */
package com.motorola.dtv.mod.control.commands;

public class SetDTVPwrCmd extends ModCommand {
    public SetDTVPwrCmd(boolean on) {
        setParameters(new byte[]{on ? (byte) 1 : (byte) 0});
    }

    @Override
    protected byte getCommandId() {
        return (byte) 0x35;
    }

    @Override
    protected int getResponseLen() {
        return 1;
    }
}
