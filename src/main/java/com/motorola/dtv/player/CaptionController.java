package com.motorola.dtv.player;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues caption lines and shows them in sync with the video PTS.
 */

public abstract class CaptionController {
    private static final int MAX_CAPTION = 40;
    private static final long MAX_TIME_CAPTION_MILI = 4 * 1000; /* milliseconds */

    private Queue<CaptionPacket> mCaptionList = new LinkedList<>();
    /**
     * -1 until the first video PTS arrives. Captions queue but are not shown until then.
     */
    private long mVideoPTS = -1;

    //Timestamp for last Caption displayed.
    long mLastCaptionDisplayedTimeStamp = -1L;

    /**
     * Queues a caption line to be shown once the video PTS passes it
     * @param captionLine Caption line
     * @param swPTS PTS for the caption text.
     */
    public synchronized void addCaption(String captionLine, long swPTS) {

        // At 41 queued lines the oldest is dropped before adding, so the queue stays at 41.
        if (mCaptionList.size() > MAX_CAPTION) {
            //We need to remove some caption lines!
            mCaptionList.poll();
        }

        mCaptionList.add(new CaptionPacket(captionLine, swPTS));
        checkCaption();
    }

    //This method is in sync with multithreading
    public synchronized void updateVideoPTS(long videoPTS) {
        mVideoPTS = videoPTS;
        checkCaption();
    }

    private synchronized void checkCaption() {

        if (mVideoPTS == -1) {
            //No video pts available.
            return;
        }

        long now = System.currentTimeMillis();
        CaptionPacket packet = mCaptionList.peek();

        // At most one caption is shown per check. PTS -1 shows immediately, and a caption whose
        // PTS equals the video PTS waits.
        if (packet != null && (packet.PTS == -1 || packet.PTS < mVideoPTS)) {
            //Show new Caption!
            mCaptionList.remove();
            newCaptionToShow(packet.captionText);
            mLastCaptionDisplayedTimeStamp = now;
        } else if (mLastCaptionDisplayedTimeStamp != -1 &&
                (mLastCaptionDisplayedTimeStamp + MAX_TIME_CAPTION_MILI) < now) {
            //We printed caption and it was more then 4 seconds, lets clear.
            newCaptionToShow("");
            // Reset to -1 so the blank caption is sent only once.
            mLastCaptionDisplayedTimeStamp = -1;
        }
    }

    //Clears pending captions
    public synchronized void reset() {
        mCaptionList.clear();
    }

    public synchronized void clearCaptionQueue() {
        mCaptionList.clear();
    }

    public abstract void newCaptionToShow(String captionLine);

    private static class CaptionPacket {
        String captionText;
        long PTS;

        public CaptionPacket(String text, long pts) {
            captionText = text;
            PTS = pts;
        }
    }

}
