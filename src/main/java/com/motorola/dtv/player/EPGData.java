/*
 * Holds one program-guide event taken from an EIT event, with start and end times turned into
 * epoch milliseconds and shifted by the TOT local-time offset when that offset is in force.
 * Instances pass between components as Parcelables: writeToParcel and the Parcel constructor
 * handle name, duration, start, end, description, age rating and copy-control info in the same
 * fixed order, and audio components are not carried. The nested comparator sorts events by start
 * time. hasNotFinished lets callers drop events whose end time has passed.
 */
package com.motorola.dtv.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.descriptor.AudioComponentDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.isdbt.si.subparser.EITEvent;
import com.motorola.dtv.util.DateUtil;
import com.motorola.dtv.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class EPGData implements Parcelable {
    private static final String TAG = "EPGData";

    private final String mEventName;
    private final long mDuration;
    private final long mStartTime;
    private final long mEndTime;
    private final String mDescription;
    private final ParentalRatingDescriptor.AgeRating mAgeRating;
    private final CopyControlInfo mCopyControlInfo;
    private final List<AudioComponentDescriptor> mAudioComponentList;

    public EPGData(EITEvent eitEvent, TOTData totData) {
        mAgeRating = eitEvent.getAgeRating();
        mEventName = eitEvent.getEventName();
        mDescription = eitEvent.getEventText();
        mDuration = eitEvent.getDuration().getTimeInMillis();
        mCopyControlInfo = eitEvent.getCopyControlInfo();
        mAudioComponentList = eitEvent.getAudioDescriptors();

        // The TOT offset is used only when a TOT is present and its UTC3 time is strictly earlier
        // than its time of change; otherwise the raw EIT start is kept. In both branches the end
        // time is the chosen start plus the event duration, so start and end always carry the same
        // shift.
        if (totData != null && totData.getUTC3().compareTo(totData.getTimeToChange()) < 0) {
            // Apply the TOT offset while UTC3 is still before the time of change
            GregorianCalendar localStartTime = DateUtil.addDates(eitEvent.getStartTime(),
                    totData.getOffset());
            mStartTime = localStartTime.getTimeInMillis();
            mEndTime = DateUtil.addDates(localStartTime, eitEvent.getDuration())
                    .getTimeInMillis();
        } else {
            mStartTime = eitEvent.getStartTime().getTimeInMillis();
            mEndTime = DateUtil.addDates(eitEvent.getStartTime(), eitEvent.getDuration())
                    .getTimeInMillis();
        }
    }

    public String getEventName() {
        return mEventName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getDescription() {
        return mDescription;
    }

    public ParentalRatingDescriptor.AgeRating getAgeRating() {
        return mAgeRating;
    }

    CopyControlInfo getCopyControlInfo() {
        return mCopyControlInfo;
    }

    List<AudioComponentDescriptor> getAudioComponentList() {
        return mAudioComponentList;
    }

    /**
     * The comparison is strict, so an event ending exactly at fromTime counts as finished: with an
     * end of 1000 and a fromTime of 1000 this returns false.
     */
    boolean hasNotFinished(long fromTime) {
        return (mEndTime > fromTime);
    }

    public void print() {
        Logger.p(TAG, 1, "Event Name: " + mEventName);
        Logger.p(TAG, 1, "Start Time: " + mStartTime);
        Logger.p(TAG, 1, "End Time: " + mEndTime);
        Logger.p(TAG, 1, "Duration: " + mDuration);
        Logger.p(TAG, 1, "Description: " + mDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEventName);
        out.writeLong(mDuration);
        out.writeLong(mStartTime);
        out.writeLong(mEndTime);
        out.writeString(mDescription);
        // The age rating travels as its enum ordinal, with -1 standing for null, so reordering the
        // AgeRating constants changes how parcels already written are decoded.
        out.writeInt(mAgeRating == null ? -1 : mAgeRating.ordinal());
        out.writeParcelable(mCopyControlInfo, 0);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A change on one side must be
     * made on the other as well, or every later field is read from the wrong position.
     */
    protected EPGData(Parcel in) {
        mEventName = in.readString();
        mDuration = in.readLong();
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mDescription = in.readString();
        int ageRating = in.readInt();
        // A value of -1 becomes null again; any other value is used as an index into
        // AgeRating.values().
        mAgeRating = ageRating == -1 ? null : ParentalRatingDescriptor.AgeRating.values()[ageRating];
        mCopyControlInfo = (CopyControlInfo) in.readParcelable(CopyControlInfo.class.getClassLoader());
        // Audio components are not written to the parcel
        mAudioComponentList = new ArrayList<>();
    }

    public static final Parcelable.Creator<EPGData> CREATOR = new Parcelable.Creator<EPGData>() {
        @Override
        public EPGData createFromParcel(Parcel in) {
            return new EPGData(in);
        }

        @Override
        public EPGData[] newArray(int size) {
            return new EPGData[size];
        }
    };

    /**
     * Sorts events by ascending start time. Long.compare is used instead of subtracting the two
     * times, which could overflow int.
     */
    public static class EPGDataComparator implements Serializable, Comparator<EPGData> {
        @Override
        public int compare(EPGData lhs, EPGData rhs) {
            return Long.compare(lhs.getStartTime(), rhs.getStartTime());
        }
    }

    /**
     * Two events match when description, start time, name and duration agree. End time, age
     * rating, copy control and audio components are not compared.
     */
    public boolean equals(EPGData epgData) {
        return ((epgData.getDescription().equals(mDescription)
                        && (epgData.getStartTime() == mStartTime))
                && (epgData.getEventName().equals(mEventName))
                && (epgData.getDuration() == mDuration));
    }
}
