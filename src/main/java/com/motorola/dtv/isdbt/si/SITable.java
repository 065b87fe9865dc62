/*
 * Reassembles SI table sections from transport stream packets of one PID and parses the common
 * section header. addTSPacket stitches packet payloads together using the pointer field and the
 * 4-bit continuity counter, and queues each completed section as a BitStream. The caller drains
 * that queue with hasPacketsToParse and parseNextPacket, which invokes the subclass parse.
 * Subclasses call super.parse first and continue reading from the same stream only when it returns
 * true. Duplicate sections are filtered through per-sub-table SubTable records.
 */
package com.motorola.dtv.isdbt.si;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.TSPackage;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.PacketSizeMismatchException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SITable {
    protected final String TAG = this.getClass().getSimpleName();
    protected final int mPID;

    protected int mTableID;
    private boolean mSectionSyntaxIndicator;
    private int mReserved01;
    private int mReserved02;
    protected int mSectionLength;

    protected int mTableExtensionID;
    private int mReserved03;
    protected int mVersionNumber;
    private boolean mCurrentNextIndicator;
    protected int mSectionNumber;
    protected int mLastSectionNumber;

    private BitStream mBitStream;
    /**
     * Starting at -1 makes the expected counter 0 before any packet has been seen.
     */
    private int mLastCounter = -1;
    /**
     * One SubTable per table ID and extension ID pair, keyed as built in isNewTable.
     */
    private SparseArray<SubTable> mSubtables = new SparseArray<SubTable>();
    /**
     * Packets that contributed to the section currently being assembled, kept only for
     * savePackets.
     */
    private final List<TSPackage> mPackets = new LinkedList<TSPackage>();
    /**
     * Completed sections waiting for parseNextPacket, consumed in arrival order.
     */
    private final Queue<BitStream> mTablePackets = new LinkedList<BitStream>();
    /**
     * Set after the first dump and never reset, so savePackets logs at most once per table
     * instance.
     */
    private boolean mAlreadySaved = false;

    /**
     * @param pid
     */
    public SITable(int pid) {
        mPID = pid;
        mTablePackets.clear();
    }

    /**
     * @param bitStream
     * @return true if table parsed, false if stuffing or section already received
     * @throws BitStreamException
     * @throws ParserException
     * @throws NonLoggableException
     */
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException, NonLoggableException {
        mTableID = bitStream.getBits(8);
        // A stuffing section carries no data, so nothing after the table ID is read.
        if (mTableID == 0xFF)
            return false; // This is an stuffing table

        mSectionSyntaxIndicator = bitStream.getBoolean();
        mReserved01 = bitStream.getBits(1);
        mReserved02 = bitStream.getBits(2);
        mSectionLength = bitStream.getBits(12);

        // mSectionLength counts the bytes after the length field, so it must fit in what remains
        // of the stream. A larger value means the section was truncated and is rejected with an
        // exception rather than read past the end.
        if (mSectionLength > bitStream.getRemainingBufferLength())
            throw new PacketSizeMismatchException(this.getClass().getSimpleName()+" Section Length Mismatch: length=" + mSectionLength
                    + ", remaining=" + bitStream.getRemainingBufferLength());

        // Only long-form sections carry version and section numbers, so only they go through
        // duplicate detection; short-form sections are always reported as new.
        if (mSectionSyntaxIndicator) {
            mTableExtensionID = bitStream.getBits(16);
            mReserved03 = bitStream.getBits(2);
            mVersionNumber = bitStream.getBits(5);
            mCurrentNextIndicator = bitStream.getBoolean();
            mSectionNumber = bitStream.getBits(8);
            mLastSectionNumber = bitStream.getBits(8);

            return isNewTable();
        }

        return true;
    }

    /**
     * Collects the packet payload into table sections. Position 0 of a payload that starts a section
     * contains the pointer field: |pointer_field|end of previous section|new section|
     *
     * @param packet
     * @throws BitStreamException
     */
    public void addTSPacket(TSPackage packet) throws BitStreamException {
        int currentCounter = packet.getContinuityCounter();

        if (packet.getPayloadStartIndicator()) {
            byte[] payload = packet.getPayload();

            BitStream lastTableBitStream = null;

            // A pointer field equal to or beyond the payload length cannot point inside this
            // packet. In that case no new section is started, and any following continuation
            // packets are ignored.
            if (payload != null && payload.length > 0 && (payload[0] & 0xFF) < payload.length) {
                // Offset to first byte of the section
                int pointerField = payload[0] & 0xFF;

                // Bytes 1 up to the pointer field belong to the section already in progress and
                // are appended only when no packet was lost since the previous one.
                if (mBitStream != null && currentCounter == getExpectedCounter()) {

                    if (pointerField != 0) {
                        // Append fragment of a previous table to complete it and parse it
                        mBitStream.append(payload, 1, pointerField);
                        mPackets.add(packet);
                    }
                }

                // Create a new BitStream with the rest of the bytes, starting at the new section
                lastTableBitStream = new BitStream(payload, pointerField + 1, payload.length - pointerField - 1);
            }

            // A section in progress is queued as complete only when this packet follows in
            // sequence; after a gap its buffer is recycled and the section is lost.
            if (mBitStream != null && currentCounter == getExpectedCounter()) {
                mPackets.add(packet);
                addPacketToParse(mBitStream); // Sending completed table
            } else if (mBitStream != null) {
                mBitStream.recycle();
            }

            mPackets.clear();
            mPackets.add(packet);
            // The section just started becomes the one that continuation packets extend.
            mBitStream = lastTableBitStream;

            // When the packet reports itself parsable, the new section is queued at once and no
            // continuation is expected, so mBitStream is cleared.
            if (mBitStream != null && packet.isParsable()) {
                addPacketToParse(mBitStream);
                mPackets.clear();

                mBitStream = null; // Nullify reference
            }
        } else {
            // Continuation packet: append it if the continuity counter matches, otherwise drop the section
            if (mBitStream != null) {
                BitStream bitStreamToRecycle = null;
                // A continuation is appended whole only when its counter is the expected one. A
                // gap drops the partial section, and later continuations are ignored until the
                // next packet with the start indicator.
                if (currentCounter == getExpectedCounter()) {
                    byte[] payload = packet.getPayload();
                    mBitStream.append(payload);
                    mPackets.add(packet);
                } else {
                    mPackets.clear();
                    bitStreamToRecycle = mBitStream;
                    mBitStream = null;
                }

                if (bitStreamToRecycle != null)
                    bitStreamToRecycle.recycle();
            }
        }

        // Updated for every packet, including dropped ones, so continuity is always checked
        // against the immediately preceding packet.
        mLastCounter = packet.getContinuityCounter();
    }

    /**
     * @return next expected continuity counter
     */
    private int getExpectedCounter() {
        // The continuity counter is 4 bits and wraps: after 15 the expected value is 0.
        return ((mLastCounter + 1) % 16);
    }

    private void addPacketToParse(BitStream packet) {
        mTablePackets.add(packet);
    }

    public boolean hasPacketsToParse() {
        return !mTablePackets.isEmpty();
    }

    public boolean parseNextPacket() throws ParserException, NonLoggableException, BitStreamException {
        BitStream bitStream = mTablePackets.poll();

        if (bitStream != null) {
            try {
                // parse may be the subclass override, which also delivers the decoded data; a true
                // result additionally prints the table tagged with its PID as four hex digits,
                // e.g. 0x0011.
                boolean parsed = parse(bitStream);
                if (parsed) {
                    print("[" + TAG + "] PID: 0x" + String.format("%04x", mPID));
                }

                return parsed;
            } finally {
                // The stream is recycled even when parsing throws, so each queued section is
                // released exactly once.
                bitStream.recycle();
            }
        }

        return false;
    }

    /**
     * @param prefix
     */
    public void print(String prefix) {
        Logger.p(prefix);
        Logger.phex(prefix, "Table ID", mTableID, 8);
        Logger.p(prefix, "Systax Indicator", mSectionSyntaxIndicator);
        Logger.p(prefix, "Reserved", mReserved01);
        Logger.p(prefix, "Reserved", mReserved02);
        Logger.p(prefix, "Section Length", mSectionLength);

        // Long-form fields are printed only when they were actually read by parse.
        if (mSectionSyntaxIndicator) {
            Logger.p(prefix, "Table Extension ID", mTableExtensionID);
            Logger.p(prefix, "Reserved", mReserved03);
            Logger.p(prefix, "Version Number", mVersionNumber);
            Logger.p(prefix, "Current Next Indicator", mCurrentNextIndicator);
            Logger.p(prefix, "Section Number", mSectionNumber);
            Logger.p(prefix, "Last Section Number", mLastSectionNumber);

        }

    }

    /**
     * Add a table and its section to the list.
     *
     * @return true if its a new table
     */
    protected boolean isNewTable() {
        // Returning false here makes parse report these table IDs as not new, so subclasses skip
        // them entirely.
        if (mTableID >= 0x4F && mTableID <= 0x5F)
            return false; // Table IDs 0x4F-0x5F are ignored

        // Sections are tracked per sub-table: table ID together with the table extension ID.
        int key = (mTableID << 16) | mTableExtensionID;
        // The 8-bit table ID sits above the 16-bit extension ID, e.g. table 0x42 with extension
        // 0x0001 gives key 0x420001.
        SubTable subTable = mSubtables.get(key);

        if (subTable == null) {
            subTable = new SubTable(mTableID, mVersionNumber, mLastSectionNumber);
            mSubtables.put(key, subTable);
        }

        // A freshly created SubTable records this section on the call, so the first section of a
        // sub-table is always new. A version change clears the record, so the same section number
        // is accepted again.
        return !subTable.hasSection(mSectionNumber, mVersionNumber, mLastSectionNumber);
    }

    public void savePackets(Exception e) {
        if (!mAlreadySaved) {
            // Only the packets of the section currently being assembled are saved, not earlier
            // completed ones.
            Logger.savePackets(getClass().getSimpleName(), mPID, mPackets, e);
            mAlreadySaved = true;
        }
    }

    public int getPid() {
        return mPID;
    }
}
