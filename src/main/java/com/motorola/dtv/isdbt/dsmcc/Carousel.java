/*
 * Parses DSM-CC sections on one PID and downloads the carousel they carry, moving through DSI,
 * DII, DDB and done states. The DSI supplies the transaction id and the root object location.
 * Matching DIIs register their modules and block counts, and the first DII that repeats an already
 * registered download id starts the ModuleWriter and FileSystemExtractor. Each new DDB block is
 * then written through the writer and progress is reported. When every module is complete the
 * writer is told to stop. The writer's callbacks pass finished modules to the extractor and stop
 * it in turn, and the extractor's completion reaches the GingaUpdateListener. Module and app files
 * live in per-PID directories.
 */
package com.motorola.dtv.isdbt.dsmcc;

import com.motorola.dtv.isdbt.dsmcc.model.BIOPObjectLocation;
import com.motorola.dtv.isdbt.dsmcc.model.DDB;
import com.motorola.dtv.isdbt.dsmcc.model.DII;
import com.motorola.dtv.isdbt.dsmcc.model.DSI;
import com.motorola.dtv.isdbt.dsmcc.model.DSMCCHeader;
import com.motorola.dtv.isdbt.dsmcc.model.DSMCCMessage;
import com.motorola.dtv.isdbt.dsmcc.model.Module;
import com.motorola.dtv.isdbt.exceptions.DSMCCInvalidPacketException;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.SITable;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.GingaUpdateListener;
import com.motorola.dtv.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Carousel extends SITable implements
        FileSystemExtractor.FileSystemExtractorListener, ModuleWriter.ModuleWriterListener {

    private static final int DSI_MESSAGE_ID = 0x1006;
    private static final int DII_MESSAGE_ID = 0x1002;
    private static final int DDB_MESSAGE_ID = 0x1003;

    private static final int DDB_TABLE_ID = 0x3C;
    private static final int DII_DSI_TABLE_ID = 0x3B;

    private enum State {
        STATE_DSI, STATE_DII, STATE_DDB, STATE_DONE
    }

    private enum MessageType {
        MESSAGE_TYPE_DSI, MESSAGE_TYPE_DII, MESSAGE_TYPE_DDB, MESSAGE_TYPE_INVALID;
    }

    private final int mComponentTag;
    /**
     * Parser objects reused for every section; mMessage points to whichever one parsed the latest
     * accepted section.
     */
    private DSMCCHeader mHeader = new DSMCCHeader();
    private DSI mDSI = new DSI();
    private DII mDII = new DII();
    private DDB mDDB = new DDB();
    private DSMCCMessage mMessage;
    private State mState = State.STATE_DSI;
    /**
     * Zero means no DSI has been accepted yet; a DSI that carries zero is rejected.
     */
    private int mTransactionId = 0x00000000;
    private BIOPObjectLocation mRootObject = null;
    /**
     * Download ids whose DII modules are registered. In the DDB state only blocks whose header
     * transaction id is in this set are accepted.
     */
    private Set<Integer> mCarouselIds = new HashSet<>();
    /**
     * Keyed by CarouselUtils.getModuleKey(downloadId, moduleId). A module is removed once all its
     * blocks arrive, so an empty map means the download is complete.
     */
    private Map<Long, Module> mModules = new HashMap<>();
    private ModuleWriter mWriter;
    private GingaUpdateListener mUpdateListener;
    private FileSystemExtractor mExtractor;
    /**
     * Sum of getNumBlocks() over every registered module; it is the denominator of the progress
     * percentage.
     */
    private int mTotalBlocks = 0;
    private int mDownloadedBlocks = 0;
    /**
     * Starts at -1 so the first percentage computed, even 0, is reported.
     */
    private int mLastProgress = -1;

    public Carousel(int pid, GingaUpdateListener updateListener, int componentTag) {
        super(pid);
        mComponentTag = componentTag;
        Logger.d(TAG, "Found carousel on PID=" + mPID);
        File moduleFilesDir = new File(CarouselUtils.getModulesPath(), pid + "/");
        mWriter = new ModuleWriter(moduleFilesDir, this);
        mUpdateListener = updateListener;
        File appFilesDir = new File(CarouselUtils.getAppPath(), pid + "/");
        mExtractor = new FileSystemExtractor(appFilesDir, this);
        // reset also deletes files left in both per-PID directories.
        reset();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mWriter != null) {
            mWriter.abort();
        }
        if (mExtractor != null) {
            mExtractor.abort();
        }
        super.finalize();
    }

    /**
     * Returns the carousel to waiting for a DSI and aborts the writer and extractor, deleting
     * their files. mTransactionId and mRootObject are kept but are overwritten when the next DSI
     * is parsed.
     */
    public void reset() {
        mMessage = null;
        mState = State.STATE_DSI;
        mCarouselIds.clear();
        mModules.clear();
        if (mWriter != null) {
            mWriter.abort();
            mWriter.cleanupFileSystem();
        }
        mTotalBlocks = 0;
        mDownloadedBlocks = 0;
        mLastProgress = -1;
        if (mExtractor != null) {
            mExtractor.abort();
            mExtractor.cleanupFileSystem();
        }
    }

    @Override
    public boolean parse(BitStream stream) throws BitStreamException, ParserException,
            NonLoggableException {
        // When the base section parse returns false, the DSM-CC header is not read and this method
        // returns false.
        if (!super.parse(stream)) {
            return false;
        }
        mHeader.parse(stream);
        MessageType type = getMessageType();
        if (type == MessageType.MESSAGE_TYPE_INVALID) {
            // A section whose table id and message id match no known message type throws instead
            // of being skipped.
            throw new DSMCCInvalidPacketException();
        }
        // A message that does not fit the current state falls through to return false. For
        // example, a DDB that arrives during STATE_DII is ignored.
        switch (mState) {
            case STATE_DSI:
                if (type == MessageType.MESSAGE_TYPE_DSI) {
                    mDSI.parse(stream, mHeader);
                    mMessage = mDSI;
                    mTransactionId = mDSI.getTransactionId();
                    mRootObject = mDSI.getObjectLocation();
                    // A DSI without a nonzero transaction id or a root object location throws, and
                    // the state stays STATE_DSI.
                    if ((mTransactionId == 0) || mRootObject == null) {
                        throw new DSMCCInvalidPacketException();
                    }
                    mState = State.STATE_DII;
                    return true;
                }
                break;
            case STATE_DII:
                if (type == MessageType.MESSAGE_TYPE_DII) {
                    // DIIs whose header transaction id differs from the accepted DSI's are
                    // ignored.
                    if (mHeader.getTransactionId() == mTransactionId) {
                        mDII.parse(stream, mHeader);
                        mMessage = mDII;
                        boolean isApsDownloaded = mCarouselIds.contains(mDII.getDownloadId());
                        // A repeated download id shows the DII cycle has come round again.
                        // Download starts only then, and only if the root object's carousel id has
                        // been registered. For example, register ids 1 and 2 with root carousel id
                        // 2; when id 1 arrives again the state becomes STATE_DDB. If the root's id
                        // never arrives, repeats keep returning false.
                        if (isApsDownloaded
                                && mCarouselIds.contains(mRootObject.getCarouselId())) {
                            mState = State.STATE_DDB;
                            mWriter.start();
                            mExtractor.start(mTransactionId, mRootObject);
                            // This break makes the call return false even though the state has
                            // just changed.
                            break;
                        } else if (!isApsDownloaded) {
                            // First DII for this download id: each module is stored under its key
                            // and its block count is added to the total.
                            mCarouselIds.add(mDII.getDownloadId());
                            for (Module m : mDII.getModules()) {
                                long key = CarouselUtils.getModuleKey(mDII.getDownloadId(),
                                        m.getModuleId());
                                mModules.put(key, m);
                                mTotalBlocks += m.getNumBlocks();
                            }
                            return true;
                        }
                    }
                }
                break;
            case STATE_DDB:
                if (type == MessageType.MESSAGE_TYPE_DDB) {
                    if (mCarouselIds.contains(mHeader.getTransactionId())) {
                        mDDB.parse(stream, mHeader);
                        mMessage = mDDB;
                        long key = CarouselUtils.getModuleKey(mHeader.getTransactionId(),
                                mDDB.getModuleId());
                        Module m = mModules.get(key);
                        // Blocks for unknown or finished modules, repeated blocks and blocks from
                        // another module version are dropped, and the call returns false.
                        if (m == null || m.isBlockDownloaded(mDDB.getBlockNumber())
                                || m.getModuleVersion() != mDDB.getModuleVersion()) {
                            break;
                        }
                        m.setBlockDownloaded(mDDB.getBlockNumber());
                        boolean isLast = m.allBlocksDownloaded();
                        // The finished module is removed before the emptiness check below, and
                        // isLast tells the writer this block completes the module file.
                        if (isLast) {
                            mModules.remove(key);
                        }
                        mWriter.writeModule(key, m.isCompressed(),
                                mDDB.getBlockNumber(), mDDB.getBlockSize(),
                                m.getModuleBlockSize(), mDDB.getData(), isLast);
                        mDownloadedBlocks++;
                        if (mUpdateListener != null) {
                            // Integer percentage, reported only when it changes; for example 3 of
                            // 8 blocks gives 37.
                            int percent = mDownloadedBlocks * 100 / mTotalBlocks;
                            if (mLastProgress != percent) {
                                mLastProgress = percent;
                                mUpdateListener.updateDownloadPercentage(mPID, percent);
                            }
                        }
                        // After the last module completes, every later section returns false, and
                        // the writer is asked to stop once its queued work is done.
                        if (mModules.isEmpty()) {
                            mState = State.STATE_DONE;
                            Logger.d(TAG, "Carousel modules download on PID " + mPID + " finished.");
                            mWriter.stopWhenDone();
                        }
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * A DDB needs table id 0x3C and message id 0x1003. DII and DSI share table id 0x3B and are
     * told apart only by message id.
     */
    private MessageType getMessageType() {
        if (mTableID == DDB_TABLE_ID && mHeader.getMessageId() == DDB_MESSAGE_ID) {
            return MessageType.MESSAGE_TYPE_DDB;
        }
        if (mTableID == DII_DSI_TABLE_ID) {
            if (mHeader.getMessageId() == DII_MESSAGE_ID) {
                return MessageType.MESSAGE_TYPE_DII;
            }
            if (mHeader.getMessageId() == DSI_MESSAGE_ID) {
                return MessageType.MESSAGE_TYPE_DSI;
            }
        }
        return MessageType.MESSAGE_TYPE_INVALID;
    }

    @Override
    public void print(String prefix) {
        super.print(prefix);
    }

    @Override
    protected boolean isNewTable() {
        return true;
    }

    /**
     * Each module the writer finishes is passed to the extractor with the same key that ties it to
     * its download id.
     */
    @Override
    public void onModuleWritten(String moduleFile, long key) {
        Logger.c(TAG, "Module written: " + moduleFile);
        mExtractor.extractModule(moduleFile, key);
    }

    @Override
    public void onWriterStopped() {
        // The extractor is stopped only after the writer stops, so it still receives every module
        // the writer queued.
        mExtractor.stopWhenDone();
    }

    @Override
    public void onFileSystemExtracted(String rootDirPath) {
        Logger.c(TAG, "App file system extracted: " + rootDirPath);
        if (mUpdateListener != null) {
            mUpdateListener.notifyDownloadCompleted(mPID, rootDirPath);
        }
    }

    public int getComponentTag() {
        return mComponentTag;
    }

}
