/*
 * Holds what is parsed from one Program Map Table: its elementary streams, data carousel streams,
 * AIT PIDs, program number and PMT PID, plus an age rating and copy control info set after
 * construction. Streams and carousel entries are wrapped in StreamData, whose checks classify
 * them; the getters return the internal lists themselves.
 */
package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.player.CopyControlInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * PMTData
 *
 * <p>
 * Container for Program Map Table
 */
public class PMTData {

    private final int mPMTPID;
    private final List<StreamData> mStreams;
    private final List<Integer> mAITPids;
    private final List<StreamData> mCarouselPids;
    private int mProgramNumber;
    /**
     * Stays null until setAgeRating is called, so readers must handle a missing rating.
     */
    private ParentalRatingDescriptor.AgeRating mAgeRating = null;
    private CopyControlInfo mCopyControlInfo;
    private boolean mIsOneSegPMT;

    public PMTData(int programNumber, int pmtPID) {
        mStreams = new ArrayList<StreamData>();
        mAITPids = new ArrayList<Integer>();
        mCarouselPids = new ArrayList<StreamData>();
        mProgramNumber = programNumber;
        mPMTPID = pmtPID;
        // Computed once here: true when the PMT PID appears in TSParser.PMT_ONE_SEG_PID.
        mIsOneSegPMT = Arrays.asList(TSParser.PMT_ONE_SEG_PID).contains(mPMTPID);
    }

    public List<StreamData> getStreams() {
        return mStreams;
    }

    public void addStream(int pid, int streamType, int componentTag) {
        mStreams.add(new StreamData(pid, streamType, componentTag));
    }

    public List<StreamData> getCarouselList() {
        return mCarouselPids;
    }

    public void insertCarouselPID(int pid, int componentTag) {
        // Carousel entries get stream type -1, which matches no stream type StreamData tests, so
        // its is...Stream and hasADTSHeader checks all return false for them; only PID and
        // component tag matter.
        mCarouselPids.add(new StreamData(pid, -1, componentTag));
    }

    public List<Integer> getAITPids() {
        return mAITPids;
    }

    public void insertAITPID(int pid) {
        mAITPids.add(pid);
    }

    public int getProgramNumber() {
        return mProgramNumber;
    }

    public int getPMTPID() {
        return mPMTPID;
    }

    public void setAgeRating(ParentalRatingDescriptor.AgeRating ageRating) {
        mAgeRating = ageRating;
    }

    public ParentalRatingDescriptor.AgeRating getAgeRating() {
        return mAgeRating;
    }

    public void setCopyControlInfo(CopyControlInfo info) {
        mCopyControlInfo = info;
    }

    public CopyControlInfo getCopyControlInfo() {
        return mCopyControlInfo;
    }

    public boolean isOneSegPMT() {
        return mIsOneSegPMT;
    }
}
