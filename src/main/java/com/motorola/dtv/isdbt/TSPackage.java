package com.motorola.dtv.isdbt;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.exceptions.TSHeaderErrorException;

/**
 * One 188-byte transport stream packet. The header is decoded in the constructor, and the payload
 * is copied out only when the payload flag is set.
 */
public class TSPackage {

    public static final int SYNC_BYTE = 0x47;
    private final boolean mAdaptationField;
    private final boolean mContainsPayload;
    private final int mContinuityCounter;
    private final int mPID;
    private final boolean mTransportPriority;
    private final int mSyncByte;
    private final boolean mPayloadStartIndicator;
    private final boolean mErrorIndicator;
    private final int mScramblingIndicator;
    private int mAdaptationFieldLength;
    private byte[] mRawPacket;
    private byte[] mPayload;

    /**
     * Creates a TSPackake from a TS Packet.
     *
     * @param ts The transport stream bytes.
     * @param offset The offset of the packet in the stream
     * @throws ParserException Header not valid
     */
    public TSPackage(byte[] ts, int offset) throws ParserException, NonLoggableException {
        // Checked before any other field: a first byte other than 0x47 or a set transport error
        // bit rejects the whole packet.
        mSyncByte = ts[offset] & 0xFF;
        mErrorIndicator = (ts[offset + 1] & 0x80) > 0;
        if (mSyncByte != SYNC_BYTE || mErrorIndicator) {
            throw new TSHeaderErrorException();
        }
        mPayloadStartIndicator = (ts[offset + 1] & 0x40) > 0;
        mTransportPriority = (ts[offset + 1] & 0x20) > 0;
        // The PID is 13 bits: the low 5 bits of byte 1 followed by byte 2. For example, 0x1F 0xC8
        // gives 7936 + 200 = 8136.
        mPID = ((ts[offset + 1] & 0x1F) << 8) + (ts[offset + 2] & 0xFF);
        mScramblingIndicator = (ts[offset + 3] & 0xC0) >> 6;
        mAdaptationField = (ts[offset + 3] & 0x20) > 0;
        mContainsPayload = (ts[offset + 3] & 0x10) > 0;
        mContinuityCounter = ts[offset + 3] & 0xF;
        // 188 minus the 4-byte header. An adaptation field also removes its length byte plus its
        // contents, e.g. a length of 7 leaves 176.
        int payloadLength = 184;
        if (mAdaptationField) {
            payloadLength -= adaptationField(ts, offset + 4);
        }
        if (mContainsPayload) {
            // An adaptation field that fills or overruns the packet while the payload flag is set
            // is treated as malformed.
            if (payloadLength <= 0) {
                throw new ParserException();
            }
            mPayload = new byte[payloadLength];
            // The payload always ends at the packet's last byte. With 176 bytes it starts at
            // offset + 12.
            System.arraycopy(ts, offset + (188 - payloadLength), mPayload, 0, payloadLength);
        }
    }

	/**
	 * Builds a packet from whitespace-separated hex tokens, each with a two-character prefix (as
	 * in "0x47") that is stripped before parsing.
	 */
	public TSPackage(String debugData) throws ParserException, NonLoggableException {
        this(createPacket(debugData), 0);
    }

    /**
     * Reads the adaptation field of the TS package if available
     *
     * @param ts byte array with the TS package
     * @param offset of the TS package
     * @return size of adaptation field in bytes.
     */
    private int adaptationField(byte[] ts, int offset) {
        mAdaptationFieldLength = ts[offset] & 0xFF;
        // The extra 1 counts the length byte itself.
        return mAdaptationFieldLength + 1;
    }

    @Override
    public String toString() {
        return TSPackage.class.getSimpleName() + "[" + mSyncByte + "] PID:" + mPID + " data: ";
    }

    public int getPID() {
        return mPID;
    }

    public int getContinuityCounter() {
        return mContinuityCounter;
    }

    public byte[] getPayload() {
        if (mContainsPayload) {
            return mPayload;
        }
        return null;
    }

    public boolean getPayloadStartIndicator() {
        return mPayloadStartIndicator;
    }

    public byte[] getRawPacket() {
        return mRawPacket;
    }

	private static byte[] createPacket(String debugData) throws ParserException {
		String[] split = debugData.split("\\s+");
		// Exactly 188 tokens are required; any other count throws.
		if(split.length != TSParser.PACKAGE_LENGTH){
			throw new ParserException();
        }
		byte[] ts = new byte[188];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = (byte) Integer.parseInt(split[i].substring(2), 16);
        }
		return ts;
	}

    /**
     * Checks whether the table data is parsable:
     *
     * @return true if is parsable, otherwise false
     */
    public boolean isParsable() {
        // Requires a payload whose first byte is 0. The 12-bit section length comes from bytes
        // 2-3, and the whole section must fit after those 4 bytes: a 184-byte payload accepts
        // lengths up to 180.
        if ((mPayload[0] & 0xff) != 0) {
            return false;
        }
        int sectionLength = ((mPayload[2] & 0x0F) << 8) + (mPayload[3] & 0xFF);
        return (mPayload.length - 4 >= sectionLength);
    }
}
