/*
 * Parses one module entry of a download info message and tracks which of its blocks have arrived.
 * parse reads the id, size, version, timeouts and taps, scans the user info for a compressed
 * module descriptor, and then sizes a per-block flag array from the module size and the block size
 * passed in. After that, callers mark blocks with setBlockDownloaded and poll allBlocksDownloaded.
 * Out-of-range indices are ignored by the setter and read as false.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.Arrays;

public class Module {
    private static final int COMPRESSED_MODULE_DESCRIPTOR_TAG = 0x09;
    private static final int DEFLATE_COMPRESSION_METHOD = 0x08;

    private int mModuleId;
    private int mModuleSize;
    private int mModuleVersion;
    private int mModuleInfoLength;
    private int mOriginalSize;

    private boolean mModuleCompressed;
    private int mModuleTimeOut;
    private int mBlockTimeOut;
    private int mMinBlockTime;
    private int mTapsCount;
    private int mUserInfoLength;
    private int mBlockSize;

    private int mNumBlocks;
    private boolean[] mDownloadedBlock;

    public void parse(BitStream bs, int blockSize) throws BitStreamException, ParserException {
        mModuleId = bs.getBits(16);
        mModuleSize = bs.getBits(32);
        mModuleVersion = bs.getBits(8);
        mModuleInfoLength = bs.getBits(8);

        // Reset on every parse, so a module without a compression descriptor reports uncompressed,
        // with the original size equal to the module size.
        mModuleCompressed = false;
        mOriginalSize = mModuleSize;

        mModuleTimeOut = bs.getBits(32);
        mBlockTimeOut = bs.getBits(32);
        mMinBlockTime = bs.getBits(32);
        mTapsCount = bs.getBits(8);

        // Taps are read only to advance the stream; one instance is reused and nothing is kept.
        BIOPTap tap = new BIOPTap();
        for (int i = 0; i < mTapsCount; i++) {
            tap.parse(bs);
        }

        mUserInfoLength = bs.getBits(8);
        // Only the first descriptor in the user info is inspected, and the loop at the end skips
        // any bytes after it.
        if (mUserInfoLength > 0) {
            int descriptorTag = bs.getBits(8);
            int descriptorLength = bs.getBits(8);
            // Reads a method byte and a 32-bit original size (five bytes), then skips the rest up
            // to descriptorLength. Only method 0x08 sets the compressed flag, but the original
            // size is taken either way.
            if (descriptorTag == COMPRESSED_MODULE_DESCRIPTOR_TAG) {
                int compressionMethod = bs.getBits(8);
                if (compressionMethod == DEFLATE_COMPRESSION_METHOD) {
                    mModuleCompressed = true;
                }
                mOriginalSize = bs.getBits(32);
                for (int i = 5; i < descriptorLength; i++) {
                    bs.getBits(8);
                }
            } else {
                for (int i = 0; i < descriptorLength; i++) {
                    bs.getBits(8);
                }
            }
            // Skips what remains after the two header bytes and the descriptor body; a user info
            // length of 10 and a descriptor length of 5 skip three bytes.
            for (int i = 2 + descriptorLength; i < mUserInfoLength; i++) {
                bs.getBits(8);
            }
        }

        // Checked before the division below so that a zero block size cannot divide by zero.
        if (blockSize <= 0 || mModuleSize < 0) {
            throw new ParserException();
        }

        // Ceiling division: a size of 10000 with blocks of 4066 gives 2 plus 1 for the remainder,
        // so 3 blocks. A size of 0 gives 0 blocks, and allBlocksDownloaded then returns true at
        // once.
        mNumBlocks = mModuleSize / blockSize + ((mModuleSize % blockSize == 0) ? 0 : 1);

        mBlockSize = blockSize;
        // A new array on every parse, so parsing again clears all download progress.
        mDownloadedBlock = new boolean[mNumBlocks];
        Arrays.fill(mDownloadedBlock, false);
    }

    public boolean isBlockDownloaded(int index) {
        if (index >= 0 && index < mNumBlocks) {
            return mDownloadedBlock[index];
        }
        return false;
    }

    /**
     * True only when every flag is set, checked across all mNumBlocks entries.
     */
    public boolean allBlocksDownloaded() {
        for (int i = 0; i < mNumBlocks; i++) {
            if (!mDownloadedBlock[i])
                return false;
        }
        return true;
    }

    public void setBlockDownloaded(int index) {
        if (index >= 0 && index < mNumBlocks) {
            mDownloadedBlock[index] = true;
        }
    }

    public int getModuleId() {
        return mModuleId;
    }

    public int getModuleVersion() {
        return mModuleVersion;
    }

    public boolean isCompressed() {
        return mModuleCompressed;
    }

    public int getModuleBlockSize() {
        return mBlockSize;
    }

    public int getNumBlocks() {
        return mNumBlocks;
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{Module}";
        Logger.c(prefix, indent, "Module Id", mModuleId);
        Logger.c(prefix, indent, "Module size", mModuleSize);
        Logger.c(prefix, indent, "Module version", mModuleVersion);
        Logger.c(prefix, indent, "Module info length", mModuleInfoLength);
        Logger.c(prefix, indent, "Module TimeOut", mModuleTimeOut);
        Logger.c(prefix, indent, "Block TimeOut", mBlockTimeOut);
        Logger.c(prefix, indent, "Min Block Time", mMinBlockTime);
        Logger.c(prefix, indent, "Taps count", mTapsCount);
        Logger.c(prefix, indent, "User info len", mUserInfoLength);
        Logger.c(prefix, indent, "Is compressed", String.valueOf(mModuleCompressed));
        Logger.c(prefix, indent, "Original size", mOriginalSize);
        Logger.c(prefix, indent, "Number blocks", mNumBlocks);
    }
}
