/*
 * Keeps the latest NIT, AIT and EIT tables and folds what they report into one shared
 * DataAnalyserData, which every notify method returns. Table notifications and download progress
 * rebuild the text list through processData. Error, signal quality and file percentage
 * notifications only set a field on the same object and skip the rebuild. No shown code replaces
 * mData, so every caller gets the same instance, and flags such as the error and Ginga markers,
 * once set, stay set across later updates.
 */
package com.motorola.dtv.tool.emulator;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;

import java.util.ArrayList;

public class DataBuilder {

    private NITData mNITData = null;
    /**
     * AIT tables keyed by process ID; a later table for the same ID replaces the earlier one.
     */
    private SparseArray<AITData> mAITData = new SparseArray<>();
    /**
     * EIT tables are split by their type into low, medium and high maps, each keyed by service ID
     * so that only the newest table per service is kept.
     */
    private SparseArray<EITData> mLEITData = new SparseArray<>();
    private SparseArray<EITData> mMEITData = new SparseArray<>();
    private SparseArray<EITData> mHEITData = new SparseArray<>();
    DataAnalyserData mData = new DataAnalyserData();

    public DataAnalyserData notify(NITData data) {
        mNITData = data;
        return processData();
    }

    /**
     * Receiving any AIT marks Ginga as present before the data is rebuilt.
     */
    public DataAnalyserData notify(int processID, AITData data) {
        mAITData.put(processID, data);
        mData.notifyGinga();
        return processData();
    }

    public DataAnalyserData notify(EITData data) {
        // An EIT whose type is none of the three is not stored, but the data is still rebuilt and
        // returned.
        if (data.getType() == EITData.Type.LOW) {
            mLEITData.put(data.getServiceID(), data);
        } else if (data.getType() == EITData.Type.MEDIUM) {
            mMEITData.put(data.getServiceID(), data);
        } else if (data.getType() == EITData.Type.HIGH) {
            mHEITData.put(data.getServiceID(), data);
        }

        return processData();
    }

    public DataAnalyserData notifyDownloadProgress(int pid, int percentage) {
        mData.notifyDownloadProgress(pid, percentage);
        return processData();
    }

    private DataAnalyserData processData() {
        // The list is built fresh on each call, so it holds only the two NIT lines. Before the
        // first NIT arrives it is empty.
        ArrayList<String> data = new ArrayList<>();

        //Get NIT info
        if (mNITData != null) {
            data.add("Channel Name: " + mNITData.getChannelName());
            data.add("Virtual Channel Number: " + mNITData.getChannelVirtualNumber());
        }

        mData.setData(data);
        return mData;
    }

    public DataAnalyserData getData() {
        return mData;
    }

    public DataAnalyserData notifyError() {
        mData.notifyError();
        return mData;
    }

    public DataAnalyserData notifySignalQuality(double quality) {
        mData.updateSignalQuality(quality);
        return mData;
    }

    public DataAnalyserData notifyFilePercentage(int percentage) {
        mData.updateFilePercentage(percentage);
        return mData;
    }

}
