package com.motorola.dtv.isdbt.pes.audio;

import com.motorola.dtv.isdbt.exceptions.NeedToSyncAgainException;
import com.motorola.dtv.isdbt.exceptions.NotEnoughtBytesToCheck;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;

public class LATM {
    private final static String TAG = "LATM";
    private final static int SYNC_WORD = 0x2B7;
    private final static int MEM_SIZE = 20 * 1000;

    private final byte[] mCyclicBuffer = new byte[MEM_SIZE];
    private int mReadingPos = 0;
    private int mWritingPos = 0;
    private boolean mIsTripleCheckDone = false;

    private final int mPID;
    private StreamController mStreamController;

    private long mLastPTS = 0;
    private long mPTSStep;
    private long mPTSCurrentStep;

    public LATM(int pid, StreamController streamController) {
        mPID = pid;
        mStreamController = streamController;

        reset();
    }

    public void appendAndProcess(BitStream bitStream, int offset, int lenght, long pts)
            throws BitStreamException, ParserException {
        if (lenght < 0 || lenght > MEM_SIZE) {
            throw new ParserException();
        }
        if (this.mWritingPos + lenght <= MEM_SIZE) {

            // There is enouth space to continue writting ...
            bitStream.copyToBuffer(offset, this.mCyclicBuffer, this.mWritingPos, lenght);
            this.mWritingPos += lenght;

            if (this.mWritingPos == MEM_SIZE) {
                this.mWritingPos = 0;
            }
        } else {
            // There is not enough place, two copies will be needed. First from middle point to end
            // of buffer, second from start to start + (PayloadLen - first copy size)

            // First copy size
            int spaceToEnd = MEM_SIZE - this.mWritingPos;
            bitStream.copyToBuffer(offset, this.mCyclicBuffer, this.mWritingPos,
                    spaceToEnd);

            // Second copy size
            int spaceAtStart = lenght - spaceToEnd;
            bitStream.copyToBuffer(offset + spaceToEnd, this.mCyclicBuffer, 0, spaceAtStart);

            this.mWritingPos += lenght;
            this.mWritingPos %= MEM_SIZE;
        }

        try {
            processData(pts);
        } catch (NeedToSyncAgainException e) {
            /*
             * Sync was lost: reset() restarts the search for a stable sync word, and the current
             * payload is appended again to the emptied buffer before processing once more.
             */
            reset();
            try {
                // Lets append again because we lost the data that we could not process
                bitStream.copyToBuffer(offset, this.mCyclicBuffer, this.mWritingPos, lenght);
                this.mWritingPos += lenght;
                processData(pts);
            } catch (NeedToSyncAgainException e1) {
                reset();
            }
        }
    }

    private void processData(long pts) throws NeedToSyncAgainException, BitStreamException,
            ParserException {
        /*
         * The initial search for sync word is done to get a stable place for start search for sync
         * word. We consider stable sync when two consecutive frames are found with sync words.
         */

        while (mIsTripleCheckDone == false && mReadingPos != mWritingPos) {
            boolean tryCurrent = false;
            try {
                tryCurrent = checkSync(2, 0);
                if (tryCurrent) {
                    mIsTripleCheckDone = true;
                }
            } catch (NotEnoughtBytesToCheck e) {
                // Because we do not have more data to do further checks yet.
                break;
            }

            if (mIsTripleCheckDone == false) {
                mReadingPos++;
                mReadingPos %= MEM_SIZE;
            }
        }

        /*
         * The LATM data is available in AudioMuxElement(muxConfigPresent)
         */
        if (mIsTripleCheckDone) {
            boolean interate = true;
            while (interate) {
                try {
                    boolean syncOk = checkSync(2, 0);

                    if (syncOk == false) {
                        mIsTripleCheckDone = false;
                        // Lets restart this process !
                        throw new NeedToSyncAgainException();
                    }

                    /*
                     * Frame header, first 3 bytes:
                     * 
                     * <pre>
                     * Sync word - 11 bits, Frame Length - 13 bits
                     * </pre>
                     */
                    int latmFrameLen = (mCyclicBuffer[(mReadingPos + 1) % MEM_SIZE] & 0x1F) << 8;
                    latmFrameLen += mCyclicBuffer[(mReadingPos + 2) % MEM_SIZE] & 0xFF;
                    print(mReadingPos, latmFrameLen + 3);
                    BitStream bitStream = new BitStream(mCyclicBuffer, (mReadingPos + 3) % MEM_SIZE,
                            latmFrameLen, MEM_SIZE);

                    final LOAS laos = new LOAS(bitStream, mStreamController.isConfiguringAudio());

                    if (mStreamController.isConfiguringAudio() && laos.getAudioConfig() != null) {
                        mStreamController.configureAudio(mPID, laos.getAudioConfig(), false);
                        final int aacFrameLen = laos.getAudioConfig().isSBR() ? 2048 : 1024;
                        mPTSStep = (aacFrameLen * 1000000L)
                                / laos.getAudioConfig().getSamplingFrequency();
                        mPTSCurrentStep = mPTSStep;
                    }

                    if (!mStreamController.isConfiguringAudio() && laos.getRawAAC() != null) {
                        long audioPTS;
                        if (pts == mLastPTS) {
                            audioPTS = pts + mPTSCurrentStep;
                            mPTSCurrentStep += mPTSStep;
                        } else {
                            mLastPTS = pts;
                            audioPTS = pts;
                            mPTSCurrentStep = mPTSStep;
                        }
                        mStreamController.decodeAudio(mPID, laos.getRawAAC(), audioPTS);
                    }

                    mReadingPos += latmFrameLen + 3;
                    mReadingPos %= MEM_SIZE;

                } catch (NotEnoughtBytesToCheck e) {
                    // Because we do not have more data to do further checks yet.
                    interate = false;
                }
            }
        }
    }

    private boolean canGo(int offset) {
        // Lest avoid complicated math to check if we go over writting pointer

        if (mReadingPos < mWritingPos) {
            return (mReadingPos + offset) < mWritingPos;
        } else {
            // We know now that mReadingPos >= mWritingPos;

            if ((mReadingPos + offset) < MEM_SIZE) {
                return true;
            } else {
                // Wrapped around to the start of the buffer. With offset we may go more
                // than writing pointer.

                final int tmp = (mReadingPos + offset) % MEM_SIZE;

                if (tmp < mWritingPos) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private boolean checkSync(int timesToCheck, int startingOffset) throws NotEnoughtBytesToCheck {
        // Lets check as recursion to be easy to change the number of checks

        if (timesToCheck == 0) {
            return true;
        } else {
            if (canGo(startingOffset + 3) == false) {
                // Cannot go, we do not have more data yet to check
                throw new NotEnoughtBytesToCheck();
            }

            final int syncWord = ((mCyclicBuffer[(mReadingPos + startingOffset) % MEM_SIZE] & 0xFF) << 3)
                    + ((mCyclicBuffer[(mReadingPos + startingOffset + 1) % MEM_SIZE] & 0xE0) >> 5);

            if (syncWord == SYNC_WORD) {
                final int latmFrameLen = ((mCyclicBuffer[(mReadingPos + startingOffset + 1)
                        % MEM_SIZE] & 0x1F) << 8)
                        + (mCyclicBuffer[(mReadingPos + startingOffset + 2) % MEM_SIZE] & 0xFF);
                return checkSync(timesToCheck - 1, startingOffset + 3 + latmFrameLen);
            } else {
                return false;
            }
        }
    }

    private void reset() {
        mReadingPos = 0;
        mWritingPos = 0;
        mIsTripleCheckDone = false;
        mLastPTS = 0;
    }

    private void print(int pos, int size) {
    }
}
