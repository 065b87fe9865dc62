/*
 * Base for every control command. It builds the outgoing frame and checks the reply frame, while
 * subclasses supply the command id, any parameters and the expected reply payload length. Outgoing
 * frames are 0x3E, id, parameters, 0x3F. Replies must be 0x3C, the same id, a 0x00 result code,
 * getResponseLen payload bytes, then 0x21. The caller sends the bytes from buildCommand, passes
 * the reply to processResponse, and subclass accessors then read the payload stored there.
 */
package com.motorola.dtv.mod.control.commands;

public abstract class ModCommand {

    private static final byte SEND_PREAMBLE = (byte) 0x3E;
    private static final byte SEND_POSTAMBLE = (byte) 0x3F;
    private static final byte RECEIVE_PREAMBLE = (byte) 0x3C;
    private static final byte RECEIVE_POSTAMBLE = (byte) 0x21;
    private static final byte RESULT_CODE_SUCCESS = 0x00;

    private byte[] mParameters;
    private byte[] mResponseData;

    protected void setParameters(byte[] parameters) {
        mParameters = parameters;
    }

    public byte[] buildCommand() {
        // Example: SetDTVPwrCmd(true) has one parameter byte, giving the 4-byte frame 3E 35 01 3F.
        // With no parameters the frame is just 3 bytes.
        int commandLen = 3 + ((mParameters == null) ? 0 : mParameters.length); // 3
                                                                               // is
                                                                               // the
                                                                               // preamble,
                                                                               // commandId,
                                                                               // and
                                                                               // postamble
        byte[] command = new byte[commandLen];

        command[0] = SEND_PREAMBLE;
        command[1] = getCommandId();

        if (mParameters != null) {
            System.arraycopy(mParameters, 0, command, 2, mParameters.length);
        }

        command[commandLen - 1] = SEND_POSTAMBLE;

        return command;
    }

    public boolean processResponse(byte[] data) {
        int responseLen = getResponseLen();

        // Longer data is accepted, and bytes after the postamble are ignored. A 2-byte payload
        // needs at least 6 bytes.
        if (data == null || data.length < responseLen + 4) { // data len + 4 =
                                                             // preamble+post+id+resultcode
            return false;
        }

        byte preamble = data[0];
        if (preamble != RECEIVE_PREAMBLE) {
            return false;
        }

        byte id = data[1];
        if (id != getCommandId()) {
            return false;
        }

        byte resultCode = data[2];
        if (resultCode != RESULT_CODE_SUCCESS) {
            return false;
        }

        // The payload is copied before the postamble is checked, so a frame with a wrong postamble
        // still leaves the response data set while false is returned.
        processData(data, 3);

        // The postamble sits right after the payload, at index 5 for a 2-byte payload or index 3
        // when there is none.
        byte postamble = data[3 + responseLen];
        return postamble == RECEIVE_POSTAMBLE;
    }

    protected void processData(byte[] data, int offset) {
        // A new array each time replaces any earlier response. A length of 0 gives an empty array.
        mResponseData = new byte[getResponseLen()];
        System.arraycopy(data, offset, mResponseData, 0, getResponseLen());
    }

    /**
     * Package-private, so only the command classes in this package read the raw payload.
     */
    byte[] getResponseData() {
        return mResponseData;
    }

    protected abstract byte getCommandId();

    protected abstract int getResponseLen();
}
