/*
 * Assembles the sections of one EIT sub-table into a sorted list of EPG entries. addEITData stores
 * each section by its number and starts over when the version number changes. Once every section
 * from 0 to the last section number is present, it rebuilds the list through mountEPGDataList.
 * setDaylightSavingOffset supplies the TOT used to build each entry and the current time used to
 * drop finished events, and the first TOT also triggers a rebuild. getEPGList hands out copies of
 * the list.
 */
package com.motorola.dtv.player;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.subparser.EITEvent;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class EITSectionControl {

    private static final String TAG = EITSectionControl.class.getSimpleName();

    // -1 until the first section, so that a first table of version 0 also sets the section count
    private int mVersionNumber = -1;

    private int mSectionSize;

    private SparseArray<EITData> mEITDataList = new SparseArray<EITData>();

    private ArrayList<EPGData> mEPGDataList = new ArrayList<EPGData>();

    private TOTData mTotData;

    private long mCurrentTime = -1;

    private TimeHelper mTimeHelper = new TimeHelper();

    private static EPGData.EPGDataComparator mComparator = new EPGData.EPGDataComparator();

    boolean addEITData(EITData data) {
        if (mVersionNumber != data.getVersionNumber()) {
            mEITDataList.clear();
            mVersionNumber = data.getVersionNumber();
            // The last section number is zero-based, so a last section number of 2 means three
            // sections are expected.
            mSectionSize = data.getLastSectionNumber() + 1;
            mEPGDataList = new ArrayList<EPGData>();
        }

        mEITDataList.put(data.getSectionNumber(), data);
        if (isCompleted()) {
            mountEPGDataList();
            return true;
        }
        return false;
    }

    /**
     * Inserting at the binary-search point keeps the list sorted by the comparator, and an entry
     * that compares equal to one already present is skipped, so a duplicate across sections
     * appears once. This also runs from setDaylightSavingOffset before all sections have arrived,
     * and then builds from only the sections stored so far.
     */
    private void mountEPGDataList() {
        mEPGDataList.clear();
        for (int i = 0; i < mEITDataList.size(); i++) {
            int sectionNumber = mEITDataList.keyAt(i);
            EITData section = mEITDataList.get(sectionNumber);
            if (section.getEventList() != null) {
                for (EITEvent event : section.getEventList()) {
                    EPGData epgData = new EPGData(event, mTotData);

                    if (mCurrentTime != -1 && !epgData.hasNotFinished(mCurrentTime)) {
                        continue;
                    } else {
                        int resultIndex = Collections.binarySearch(mEPGDataList, epgData,
                                mComparator);
                        if (resultIndex < 0) {
                            mEPGDataList.add(-(resultIndex + 1), epgData);
                        }
                    }
                }
            }
        }
    }

    boolean isCompleted() {
        // Counts distinct section numbers, because put replaces an existing section with the same
        // number; an empty table never counts as complete.
        return mEITDataList.size() != 0 && mEITDataList.size() == mSectionSize;
    }

    ArrayList<EPGData> getEPGList() {
        return new ArrayList<EPGData>(mEPGDataList);
    }

    public void print() {
        int count = 0;
        for (EPGData data : mEPGDataList) {
            Logger.p(TAG, 1, "index: " + count);
            data.print();
            count++;
        }
    }

    /**
     * The current time is updated on every call, but only the first TOT is kept and triggers a
     * rebuild. Later calls affect filtering only at the next rebuild.
     */
    void setDaylightSavingOffset(TOTData totData) {
        mCurrentTime = mTimeHelper.getCurrentTime(totData.getAdjustedTime().getTimeInMillis());

        if (mTotData != null) {
            return;
        }

        mTotData = totData;
        mountEPGDataList();
    }
}
