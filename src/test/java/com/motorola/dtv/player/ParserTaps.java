package com.motorola.dtv.player;

import android.content.Context;

import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.isdbt.ParserListener;
import com.motorola.dtv.isdbt.TSParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: reaches the package-private hooks of ChannelController and StreamController, so
 * the isdbt tests can feed TS bytes the way TunerStreamRunnable does and see what the parsers hand
 * over.
 */
public final class ParserTaps {

    private ParserTaps() {
    }

    /** A fresh full-table parser from ChannelController; its tables report to listener. */
    public static TSParser newParser(ParserListener listener) {
        ChannelController.getInstance().setParserListener(listener);
        return ChannelController.getInstance().getNewParser(false);
    }

    /** A StreamController that records what the PES parsers hand it instead of decoding. */
    public static class CapturingStreamController extends StreamController {
        public volatile byte[] sps;
        public volatile byte[] pps;
        /** Each video access unit: its bytes. */
        public final List<byte[]> videoUnits = Collections.synchronizedList(new ArrayList<byte[]>());
        public final List<Long> videoPts = Collections.synchronizedList(new ArrayList<Long>());
        public final List<Boolean> videoKeyFrames = Collections.synchronizedList(new ArrayList<Boolean>());
        public volatile AudioConfig audioConfig;
        public volatile boolean isADTS;
        public final List<byte[]> audioFrames = Collections.synchronizedList(new ArrayList<byte[]>());
        public final List<Long> audioPts = Collections.synchronizedList(new ArrayList<Long>());
        public final List<String> captions = Collections.synchronizedList(new ArrayList<String>());
        public final List<Long> captionPts = Collections.synchronizedList(new ArrayList<Long>());

        public CapturingStreamController(Context context) {
            super(context, true);
        }

        @Override
        public void setVideoCodecSpecificData(int pid, byte[] sps, byte[] pps) {
            this.pps = pps.clone();
            this.sps = sps.clone();
        }

        @Override
        public void addVideoData(int pid, byte[] data, int offset, int size, long pts, long dts, boolean isIFrame) {
            videoPts.add(pts);
            videoKeyFrames.add(isIFrame);
            videoUnits.add(Arrays.copyOfRange(data, offset, offset + size));
        }

        @Override
        public boolean isConfiguringAudio() {
            return audioConfig == null;
        }

        @Override
        public void configureAudio(int pid, AudioConfig audioConfig, boolean isADTSFormat) {
            this.isADTS = isADTSFormat;
            this.audioConfig = audioConfig;
        }

        @Override
        public synchronized void decodeAudio(int pid, byte[] data, long pts) {
            audioPts.add(pts);
            audioFrames.add(data.clone());
        }

        @Override
        public void newCaptionAvailable(int pid, long pts, String caption) {
            captionPts.add(pts);
            captions.add(caption);
        }
    }
}
