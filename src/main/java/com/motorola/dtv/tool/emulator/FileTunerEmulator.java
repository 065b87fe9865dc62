package com.motorola.dtv.tool.emulator;

import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.player.ChannelController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTunerEmulator extends Thread {

    /**
     * One read covers 100 transport stream packets of 188 bytes, i.e. 18800 bytes, so each block
     * passed to the parser ends on a packet boundary.
     */
    private static final int BLOCK_SIZE = 188 * 100;

    private File mTSFile;
    private TSParser mTSParser;
    /**
     * Set by stopEmulator from another thread and checked once per block, so stopping takes effect
     * after the current block.
     */
    private volatile boolean mStopThread;

    public FileTunerEmulator(String fileName, TSParser controller) {
        super("FileTunerEmulator");

        mTSParser = controller;
        mTSFile = new File(fileName);
        mStopThread = false;
    }

    @Override
    public void run() {
        super.run();

        BufferedInputStream bufferedInput = null;
        FileInputStream fis = null;
        boolean failed = false;

        try {
            fis = new FileInputStream(mTSFile);
            bufferedInput = new BufferedInputStream(fis);

            //Prepare for processing file
            long pos = 0;
            long fileSize = mTSFile.length();

            byte[] data = new byte[BLOCK_SIZE];
            while (pos < fileSize && !mStopThread) {
                // Read data block that is multiple of 188
                int bytesToRead = (int) Math.min(BLOCK_SIZE, fileSize - pos);
                // Rounds down to whole packets. For example, 500 bytes left gives 376 bytes
                // parsed, and the 124-byte tail is not parsed.
                int size = bytesToRead - (bytesToRead % 188);
                bufferedInput.read(data, 0, size);

                //send over till end of buffer, we could send less than expected bytes
                mTSParser.parse(data, size);

                //inform
                ChannelController.getInstance().notifyFilePercentage((int) ((size + pos) * 100 / fileSize));
                // Before this pause the reported percentage is (pos + size) * 100 / fileSize. For
                // example, pos 18800 plus size 18800 of 94000 gives 40.
                sleep(20);
                // Always advances a full block, so after a short final block pos passes fileSize
                // and the loop ends.
                pos += BLOCK_SIZE;
            }

        } catch (Exception e) {
            //TODO: inform UI error occurred
            failed = true;
        } finally {
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                //We are done already. Do nothing.
            }

            // After a stop or an error the controller is reset; at the end of the file the analysis
            // stays on screen. 100% is reported unless reading failed.
            if (mStopThread || failed) {
                ChannelController.getInstance().reset();
            }
            if (!failed) {
                ChannelController.getInstance().notifyFilePercentage(100);
            }
            mTSParser = null;
        }
    }

    public void stopEmulator() {
        mStopThread = true;
    }

}
