package com.motorola.dtv.tool.emulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains all data to be shown on screen.
 * The {@link DataBuilder} builds this data and it is used to show information on the screen.
 */
public class DataAnalyserData {

    /**
     * Both flags only go from false to true; no method clears them.
     */
    private boolean hasError = false;
    private boolean hasGinga = false;
    private double mSignalQuality = 0.0;
    private int mFilePercentage = 0;

    /** Ginga download percentage by PID. */
    private Map<Integer, Integer> mGingaProgress = new HashMap<>();

    /** Channel general info. */
    private ArrayList<String> mDataList = new ArrayList<>();

    public void notifyError() {
        hasError = true;
    }

    public void notifyGinga() {
        hasGinga = true;
    }

    /**
     * Keeps one latest value per PID. Locking the map itself matches the lock updateView holds
     * while iterating it.
     */
    public void notifyDownloadProgress(int pid, int percentage) {
        synchronized (mGingaProgress) {
            if (mGingaProgress.containsKey(pid)) {
                mGingaProgress.remove(pid);
            }

            mGingaProgress.put(pid, percentage);
        }
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean hasGinga() {
        return hasGinga;
    }

    public void setData(ArrayList<String> data) {
        mDataList = data;
    }

    public ArrayList<String> getData() {
        return mDataList;
    }

    public void updateSignalQuality(double quality) {
        mSignalQuality = quality;
    }

    /** Returns signal quality value in dBmW. */
    public double getSignalQuality() {
        return mSignalQuality;
    }

    /**
     * Returns the live map, not a copy. Callers that iterate it must synchronize on it.
     */
    public Map<Integer, Integer> getDownloadProgress() {
        return mGingaProgress;
    }

    public void updateFilePercentage(int percentage) {
        mFilePercentage = percentage;
    }

    public int getFilePercentage() {
        return mFilePercentage;
    }

}
