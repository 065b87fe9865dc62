package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.isdbt.exceptions.NeedToSyncAgainException;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.NotEnoughtBytesToCheck;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.pes.audio.adts.ADTSFrame;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;

/**
 * Splits PES payloads into ADTS frames through a cyclic buffer, because frames can span PES
 * packets.
 */
public class AudioADTSES extends PES {

    private static final int SYNC_WORD = 0xFFF;
    private static final String TAG = "AudioADTSES";

    /**
     * A payload longer than this keeps only its last MEM_SIZE bytes.
     */
    private final static int MEM_SIZE = 20000;
    private final byte[] mCyclicBuffer = new byte[MEM_SIZE];
    private int mReadingPos = 0;
    private int mWritingPos = 0;

    private boolean mIsTripleCheckDone = false;

    // Last PTS taken from the PES header. ADTS frames that share it get the PTS
    // advanced by mPTSCurrentStep, which grows by mPTSStep for each frame.
    private long mLastPTS = 0;
    private long mPTSStep, mPTSCurrentStep;

    /**
     * Constructor
     * 
     * @param pid int
     * @param streamParameters StreamController
     */
    public AudioADTSES(int pid, StreamController streamParameters) {
        super(pid, streamParameters);
        reset();
    }

    @Override
    public void parse(BitStream bitStream) throws BitStreamException, NonLoggableException, ParserException {
        super.parse(bitStream);
        // Only whole bytes are taken; a trailing partial byte is ignored.
        appendAndProcess(bitStream, bitStream.getCurrentByte(), mRemainingBits / 8, getPTS());
    }

    @Override
    public void print(String indentation) {
        super.print(indentation);
    }

    /**
     * If sync is lost, the buffer is emptied and only this payload is searched again, so older
     * buffered bytes are dropped.
     */
    private void appendAndProcess(BitStream bitStream, int offset, int bytesQty, long pts) throws BitStreamException,
            ParserException, NonLoggableException {
        writeToBuffer(bitStream, offset, bytesQty);
        
        try {
            processData(pts);
        } catch (NeedToSyncAgainException e) {
            reset();
            /*
             * No pb writing on top of
             * previous data, it is discarded.
             */
            writeToBuffer(bitStream, offset, bytesQty);
           
            try {
                processData(pts);
            } catch (NeedToSyncAgainException e2) {
                // A second failure drops this payload as well; the next one starts on an empty
                // buffer.
                reset();
            }
        } 
    }

    private void writeToBuffer(BitStream bitStream, int offset, int bytesQty) throws BitStreamException {
        if (bytesQty > MEM_SIZE) {
            // Only the most recent bytes fit in the buffer.
            offset += bytesQty - MEM_SIZE;
            bytesQty = MEM_SIZE;
        }
        if (mWritingPos + bytesQty <= MEM_SIZE) {
            // Append after the content.
            bitStream.copyToBuffer(offset, mCyclicBuffer, mWritingPos, bytesQty);
            mWritingPos += bytesQty;
            if (mWritingPos == MEM_SIZE) {
                mWritingPos = 0;
            }
        } else {
            // Cycling writing
            int appended = MEM_SIZE - mWritingPos;
            // Wrap example: with mWritingPos at 19990 and 30 bytes, 10 go at the end, 20 go at the
            // start, and mWritingPos becomes 20.
            bitStream.copyToBuffer(offset, mCyclicBuffer, mWritingPos, appended);
            bitStream.copyToBuffer(offset + appended, mCyclicBuffer, 0, bytesQty - appended);
            mWritingPos += bytesQty;
            mWritingPos %= MEM_SIZE;
        }
    }

    /**
     * A frame is sent on only when its own header and the following header both hold a sync word.
     */
    private void processData(long pts) throws NeedToSyncAgainException, BitStreamException, ParserException,
            NonLoggableException {
        int frameLength;

        // Advance one byte at a time until two consecutive headers line up.
        while (!mIsTripleCheckDone && (mReadingPos != mWritingPos)) {
            try {
                if (checkSync(2, 0)) {
                    mIsTripleCheckDone = true;
                }
            } catch (NotEnoughtBytesToCheck e1) {
                // Too few bytes to decide; the position is kept and the search resumes on the next
                // payload.
                break;
            }
            if (!mIsTripleCheckDone) {
                mReadingPos++;
                mReadingPos %= MEM_SIZE;
            }
        }
        if (mIsTripleCheckDone) {
            boolean checkSync = true;
            BitStream bitStream;
            while (checkSync) {
                try {
                    if (checkSync(2, 0)) {
                        // 13-bit length across bytes 3 to 5. Example: 0x01, 0x80, 0x20 give 2048 +
                        // 1024 + 1 = 3073.
                        frameLength = ((((((int) mCyclicBuffer[(mReadingPos + 3) % MEM_SIZE]) & 0x03)) << 11)
                                + (((((int) mCyclicBuffer[(mReadingPos + 4) % MEM_SIZE]) & 0xFF)) << 3) + ((((int) mCyclicBuffer[(mReadingPos + 5)
                                % MEM_SIZE]) & 0xE0) >> 5));
                        // Frame length verified.
                        // OK. Let just copy to the
                        // new bitstream. this
                        // simplify the algorithm.
                        bitStream = new BitStream(mCyclicBuffer, mReadingPos % MEM_SIZE, frameLength, MEM_SIZE);

                        byte[] rawData = bitStream.getRemainingBuffer();
                        // While audio is being configured, frames only supply the configuration
                        // and are not decoded.
                        if (mStreamController.isConfiguringAudio()) {
                            ADTSFrame adtsFrame = new ADTSFrame(bitStream);
                            // Configure audio with this adts frame as reference to decode an audio component.
                            if (adtsFrame.getAudioConfig() != null) {
                                mStreamController.configureAudio(mPID, adtsFrame.getAudioConfig(), true);
                                // calculate pts step for consecutive ADTS frames which use the same timestamp
                                // sent in PES Header
                                int numberOfSamplesPerAACFrame;

                                if (adtsFrame.getAudioConfig().isSBR()) {
                                    numberOfSamplesPerAACFrame = 2048;
                                } else {
                                    numberOfSamplesPerAACFrame = 1024;
                                }
                                // Microseconds per frame. Example: 1024 samples at 48000 Hz gives
                                // 21333. 2048 * 1000000 still fits in an int.
                                mPTSStep = (numberOfSamplesPerAACFrame * 1000000)
                                        / adtsFrame.getAudioConfig().getSamplingFrequency();
                                mPTSCurrentStep = mPTSStep;
                            }
                        }
                        // Checked again rather than using else, so a frame that ends configuration
                        // is decoded too.
                        if (!mStreamController.isConfiguringAudio()) {
                            // Save the PTS to be attach to the
                            // samples in the bitstream.
                            if (rawData != null) {
                                long framePts;
                                // If same PTS, only increment value
                                if (pts == mLastPTS) {
                                    // Frames sharing one PES PTS get pts, pts+21333, pts+42666 for
                                    // a step of 21333.
                                    framePts = pts + mPTSCurrentStep;
                                    mPTSCurrentStep += mPTSStep;
                                } else {
                                    // new PES header pts: reset calculated step
                                    mLastPTS = pts;
                                    mPTSCurrentStep = mPTSStep;
                                    framePts = pts;
                                }
                                mStreamController.decodeAudio(mPID, rawData, framePts);
                            }
                        }
                        // Move read position.
                        mReadingPos += frameLength;
                        mReadingPos %= MEM_SIZE;
                    } else {
                        // Exit loop.
                        checkSync = false;
                        // The process have to
                        // resynchronize.
                        mIsTripleCheckDone = false;
                        throw new NeedToSyncAgainException();
                    }
                } catch (NotEnoughtBytesToCheck e) {
                    // The last frame stays buffered until the header after it arrives.
                    break;
                }
            }
        }
    }

    /**
     * True when size bytes past mReadingPos lie strictly before mWritingPos, counting wrap-around.
     */
    private boolean canGo(int size) {
        if (mReadingPos < mWritingPos) {
            if ((mReadingPos + size) < mWritingPos) {
                return true;
            }
            return false;
        } else {
            // Cycling reading case.
            // First check if reading is possible
            // without roll.
            if ((mReadingPos + size) < MEM_SIZE) {
                return true;
            }
            // Just check if walking didn't pass
            // the writing position.
            if (((mReadingPos + size) % MEM_SIZE) < mWritingPos) {
                return true;
            }
            return false;
        }
    }

    /**
     * Recurses count times, jumping by each frame length. Returns false on a missing sync word or
     * a length under 7. Throws when the bytes needed have not arrived yet.
     */
    private boolean checkSync(int count, int offset) throws NotEnoughtBytesToCheck {
        if (count == 0) {
            return true;
        }
        // Check walking over the sync word.
        if (!canGo(offset + 5)) {
            throw new NotEnoughtBytesToCheck();
        }
        // Search the sync word.
        if ((((((int) mCyclicBuffer[(mReadingPos + offset) % MEM_SIZE]) & 0xFF)) << 4) + ((((int) mCyclicBuffer[(mReadingPos + offset + 1) % MEM_SIZE]) & 0xF0) >> 4) == SYNC_WORD) {
            // Calculate the offset of the next
            // sync word.
            int frameLength = ((((((int) mCyclicBuffer[(mReadingPos + offset + 3) % MEM_SIZE]) & 0x03)) << 11)
                    + (((((int) mCyclicBuffer[(mReadingPos + offset + 4) % MEM_SIZE]) & 0xFF)) << 3) + ((((int) mCyclicBuffer[(mReadingPos
                    + offset + 5)
                    % MEM_SIZE]) & 0xE0) >> 5));
            // A frame is at least as long as its 7-byte header.
            if (frameLength < 7) {
                return false;
            }
            return checkSync(count - 1, offset + frameLength);
        }
        // Sync word not found.
        return false;
    }

    /**
     * Reset process. Reset all the informations.
     */
    private void reset() {
        // The buffer contents are left as they are; zeroed positions make them count as empty.
        // mPTSStep is kept.
        mReadingPos = 0;
        mWritingPos = 0;
        mIsTripleCheckDone = false;
        mLastPTS = 0;
    }
}
