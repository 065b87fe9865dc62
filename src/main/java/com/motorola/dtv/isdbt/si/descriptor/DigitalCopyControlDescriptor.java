/*
 * Parses a copy-control descriptor whose first byte packs a 2-bit recording field, two presence
 * flags, a 2-bit copy control type and two bits whose meaning depends on that type. The flags
 * decide whether an 8-bit maximum bitrate and a length-prefixed list of per-component entries
 * follow. Each entry repeats the same pattern behind an 8-bit component tag. Getters expose the
 * type, the recording field and the APS value, and print follows the parse order.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DigitalCopyControlDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0xC1;
    private final int mDigitalRecordingControlData;
    private final boolean hasMaximumBitrate;
    private final boolean hasComponentControl;
    private final int mCopyControlType;
    private int mReserved01;
    /**
     * Defaults to -1, so getAPSControlData returns -1 when the copy control type is 0 and the bits
     * went to the reserved field instead.
     */
    private int mAPSControlData = -1;
    /**
     * Stays 0 when the bitrate flag is clear; print shows it only when the flag is set.
     */
    private int mMaximumBitrate;
    private int mComponentControlLength;
    private List<ComponentControl> mComponents = new ArrayList<>();

    /**
     * The flags drive parsing, not length: it reads 1 byte, plus 1 for a bitrate, plus 1 and the
     * list size for component control.
     */
    public DigitalCopyControlDescriptor(final int tag, final int length, final BitStream bs) throws BitStreamException {
        super(tag, length);
        mDigitalRecordingControlData = bs.getBits(2);
        hasMaximumBitrate = bs.getBoolean();
        hasComponentControl = bs.getBoolean();
        mCopyControlType = bs.getBits(2);
        // The two bits after the type are read in both branches, keeping the first byte at eight
        // bits; only the field they land in changes.
        if(mCopyControlType != 0){
            mAPSControlData = bs.getBits(2);
        } else {
            mReserved01 = bs.getBits(2);
        }
        if(hasMaximumBitrate){
            mMaximumBitrate = bs.getBits(8);
        }
        if(hasComponentControl){
            mComponentControlLength = bs.getBits(8);
            final int _start = bs.getCurrentByte();
            // The list is bounded by its own length byte, not the descriptor length; for example,
            // a length of 5 holds one entry with a bitrate (3 bytes) and one without (2 bytes).
            while (bs.getCurrentByte() < _start + mComponentControlLength){
                mComponents.add(new ComponentControl(bs));
            }
        }
    }

    /**
     * One per-component entry: an 8-bit tag, then the first-byte layout of the descriptor with a
     * reserved bit where the component-control flag was, then an optional bitrate.
     */
    private static class ComponentControl {
        private final int mComponentTag;
        private final int mDigitalRecordingControlData;
        private final boolean hasMaximumBitrate;
        private final int mReserved;
        private final int mCopyControlType;
        private int mReservedWhenNoCopy;
        private int mAPSControlData;
        private int mMaximumBitrate;

        public ComponentControl(BitStream bs) throws BitStreamException {
            mComponentTag = bs.getBits(8);
            mDigitalRecordingControlData = bs.getBits(2);
            hasMaximumBitrate = bs.getBoolean();
            mReserved = bs.getBits(1);
            mCopyControlType = bs.getBits(2);
            if(mCopyControlType != 0){
                mAPSControlData = bs.getBits(2);
            } else {
                mReservedWhenNoCopy = bs.getBits(2);
            }
            if(hasMaximumBitrate){
                mMaximumBitrate = bs.getBits(8);
            }
        }

        public void print(String prefix, int level){
            final int hex = 8;
            Logger.phex(prefix, level, "Component Tag", mComponentTag, hex);
            Logger.p(prefix, level, "Digital Recording Control Data",mDigitalRecordingControlData);
            Logger.p(prefix, level, "Maximum Bitrate Flag", hasMaximumBitrate);
            Logger.p(prefix, level, "Reserved", mReserved);
            // hex/4 evaluates to 2, the same width argument that the outer print passes for this
            // field.
            Logger.phex(prefix, level, "Copy Control Type", mCopyControlType, hex/4);
            if(mCopyControlType != 0){
                Logger.p(prefix, level, "APSControlData", mAPSControlData);
            } else {
                Logger.p(prefix, level, "Reserved", mReservedWhenNoCopy);
            }
            if(hasMaximumBitrate){
                Logger.p(prefix, level, "MaximumBitrate", mMaximumBitrate);
            }
        }
    }

    @Override
    public void print(String prefix, int level) {
        super.print(prefix, level);
        Logger.p(prefix, level, "Digital Recording Control Data", mDigitalRecordingControlData);
        Logger.p(prefix, level, "Maximum Bitrate Flag", hasMaximumBitrate);
        Logger.p(prefix, level, "has Component Control", hasComponentControl);
        Logger.phex(prefix, level, "Copy Control Type", mCopyControlType, 2);
        if(mCopyControlType != 0){
            Logger.p(prefix, level, "APSControlData", mAPSControlData);
        } else {
            Logger.p(prefix, level, "Reserved", mReserved01);
        }
        if(hasMaximumBitrate){
            Logger.p(prefix, level, "MaximumBitrate", mMaximumBitrate);
        }
        if(hasComponentControl){
            Logger.p(prefix, level, "Component Control Length", mComponentControlLength);
            for (ComponentControl c : mComponents) {
                c.print(prefix, level + 1);
            }
        }
    }

    public int getCopyControlType() {
        return mCopyControlType;
    }

    public int getDigitalRecordingControlData() {
        return mDigitalRecordingControlData;
    }

    public int getAPSControlData() {
        return mAPSControlData;
    }
}
