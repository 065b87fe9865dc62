/*
 * Command 0x39: carries no parameters, and a successful reply has no payload.
 */
package com.motorola.dtv.mod.control.commands;

public class KeepAliveCmd extends ModCommand {
    @Override
    protected byte getCommandId() {
        return (byte) 0x39;
    }

    @Override
    protected int getResponseLen() {
        return 0;
    }
}
