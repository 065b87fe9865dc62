/*
 * Holds one source's copy control values for a service and carries them across a Parcel. The three
 * int fields start at -1, which CopyControlController treats as not signalled when it merges
 * sources, and the two flags start false.
 */
package com.motorola.dtv.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information regarding the copy restriction of a given channel.
 */

public class CopyControlInfo implements Parcelable {

    private int mCopyControlType = -1;

    private int mDigitalRecordingControlData = -1;

    private int mAPSControlData = -1;

    private boolean mEncryptionMode = false;

    private boolean mImageConstrainToken = false;

    public CopyControlInfo() {

    }

    public int getCopyControlType() {
        return mCopyControlType;
    }

    public void setCopyControlType(int copyControlType) {
        mCopyControlType = copyControlType;
    }

    public int getDigitalRecordingControlData() {
        return mDigitalRecordingControlData;
    }

    public void setDigitalRecordingControlData(int digitalRecordingControlData) {
        mDigitalRecordingControlData = digitalRecordingControlData;
    }

    public int getAPSControlData() {
        return mAPSControlData;
    }

    public void setAPSControlData(int aPSControlData) {
        mAPSControlData = aPSControlData;
    }

    public boolean getEncryptionMode() {
        return mEncryptionMode;
    }

    public void setEncryptionMode(boolean encryptionMode) {
        mEncryptionMode = encryptionMode;
    }

    public boolean getImageConstrainToken() {
        return mImageConstrainToken;
    }

    public void setImageConstrainToken(boolean imageConstrainToken) {
        mImageConstrainToken = imageConstrainToken;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three ints, then two bytes.
     * Changing the order on one side without the other mixes up the values. Any nonzero byte reads
     * as true.
     */
    protected CopyControlInfo(Parcel in) {
        mCopyControlType = in.readInt();
        mDigitalRecordingControlData = in.readInt();
        mAPSControlData = in.readInt();
        mEncryptionMode = in.readByte() != 0x00;
        mImageConstrainToken = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCopyControlType);
        dest.writeInt(mDigitalRecordingControlData);
        dest.writeInt(mAPSControlData);
        // Each flag takes one byte, 1 for true and 0 for false, matching what the Parcel
        // constructor reads back.
        dest.writeByte((byte) (mEncryptionMode ? 0x01 : 0x00));
        dest.writeByte((byte) (mImageConstrainToken ? 0x01 : 0x00));
    }

    /**
     * Parcelable needs this to rebuild instances; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<CopyControlInfo> CREATOR = new Parcelable.Creator<CopyControlInfo>() {
        @Override
        public CopyControlInfo createFromParcel(Parcel in) {
            return new CopyControlInfo(in);
        }

        @Override
        public CopyControlInfo[] newArray(int size) {
            return new CopyControlInfo[size];
        }
    };
}
