/*
 * Carries one scheduled event between the database helper, its cached list and Bundles. Setters
 * return the same object for chaining. setServiceId also derives the service number that
 * getFormattedChannelServiceNumber displays. toBundle and fromBundle convert the stored fields to
 * and from a Bundle under fixed keys.
 */
package com.motorola.dtv.db;

import android.annotation.SuppressLint;
import android.os.Bundle;

public class SchedulingEntry {
    /**
     * These are Bundle keys, and some differ from the table columns, such as channel_name for the
     * service_name column and virtual_channel_number for virtual_number, so the two sets of names
     * are not interchangeable.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_CHANNEL_NAME = "channel_name";
    private static final String KEY_CHANNEL_NUMBER = "channel_number";
    private static final String KEY_VIRTUAL_CHANNEL_NUMBER = "virtual_channel_number";
    private static final String KEY_SERVICE_ID = "service_id";
    private static final String KEY_PROGRAM_NAME = "program_name";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";
    private static final String KEY_EVENT_TYPE = "event_type";

    /**
     * Values of the event_type column; addEvent sends an extra check-in for EVENT_TYPE_WATCH.
     */
    public static final int EVENT_TYPE_WATCH = 0;
    public static final int EVENT_TYPE_RECORD = 1;

    private int mId;
    private int mChannelNumber;
    private int mVirtualChannelNumber;
    private int mServiceId;
    private String mChannelName;
    private String mProgramName;
    private long mStartTime;
    private long mEndTime;
    private int mEventType;
    /**
     * Derived from mServiceId in setServiceId and never set on its own. It is left out of the
     * Bundle and rebuilt when fromBundle calls setServiceId.
     */
    private int mServiceNumber;

    public int getId() {
        return mId;
    }

    public SchedulingEntry setId(int id) {
        this.mId = id;
        return this;
    }

    public int getChannelNumber() {
        return mChannelNumber;
    }

    public SchedulingEntry setChannelNumber(int channelNumber) {
        this.mChannelNumber = channelNumber;
        return this;
    }

    public int getVirtualChannelNumber() {
        return mVirtualChannelNumber;
    }

    public SchedulingEntry setVirtualChannelNumber(int virtualChannelNumber) {
        this.mVirtualChannelNumber = virtualChannelNumber;
        return this;
    }

    /**
     * Joins the virtual channel number with the service number plus one. For example, virtual
     * number 5 and service id 26 give 26 & 7 = 2, so the text is "5.3".
     */
    @SuppressLint("DefaultLocale")
    public String getFormattedChannelServiceNumber() {
        return String.format("%d.%d", mVirtualChannelNumber, mServiceNumber + 1);
    }

    public int getServiceId() {
        return mServiceId;
    }

    public SchedulingEntry setServiceId(int serviceId) {
        this.mServiceId = serviceId;
        // The lowest three bits of the service id hold the service number
        this.mServiceNumber = this.mServiceId & 7;
        return this;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public SchedulingEntry setChannelName(String channelName) {
        this.mChannelName = channelName;
        return this;
    }

    public String getProgramName() {
        return mProgramName;
    }

    public SchedulingEntry setProgramName(String programName) {
        this.mProgramName = programName;
        return this;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public SchedulingEntry setStartTime(long startTime) {
        this.mStartTime = startTime;
        return this;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public SchedulingEntry setEndTime(long endTime) {
        this.mEndTime = endTime;
        return this;
    }

    public int getEventType() {
        return mEventType;
    }

    public SchedulingEntry setEventType(int eventType) {
        this.mEventType = eventType;
        return this;
    }

    /**
     * Uses the same key constants that fromBundle reads, so a round trip restores every field,
     * with the service number recomputed through setServiceId.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, mId);
        bundle.putInt(KEY_CHANNEL_NUMBER, mChannelNumber);
        bundle.putInt(KEY_VIRTUAL_CHANNEL_NUMBER, mVirtualChannelNumber);
        bundle.putInt(KEY_SERVICE_ID, mServiceId);
        bundle.putString(KEY_CHANNEL_NAME, mChannelName);
        bundle.putString(KEY_PROGRAM_NAME, mProgramName);
        bundle.putLong(KEY_START_TIME, mStartTime);
        bundle.putLong(KEY_END_TIME, mEndTime);
        bundle.putInt(KEY_EVENT_TYPE, mEventType);
        return bundle;
    }

    /**
     * Missing keys come back as Bundle defaults, 0 for numbers and null for strings. A null Bundle
     * gives null rather than an empty entry.
     */
    public static SchedulingEntry fromBundle(Bundle bundle) {
        if (bundle != null) {
            SchedulingEntry schedulingEntry = new SchedulingEntry();
            schedulingEntry.setId(bundle.getInt(KEY_ID));
            schedulingEntry.setChannelNumber(bundle.getInt(KEY_CHANNEL_NUMBER));
            schedulingEntry.setVirtualChannelNumber(bundle.getInt(KEY_VIRTUAL_CHANNEL_NUMBER));
            schedulingEntry.setServiceId(bundle.getInt(KEY_SERVICE_ID));
            schedulingEntry.setChannelName(bundle.getString(KEY_CHANNEL_NAME));
            schedulingEntry.setProgramName(bundle.getString(KEY_PROGRAM_NAME));
            schedulingEntry.setStartTime(bundle.getLong(KEY_START_TIME));
            schedulingEntry.setEndTime(bundle.getLong(KEY_END_TIME));
            schedulingEntry.setEventType(bundle.getInt(KEY_EVENT_TYPE));
            return schedulingEntry;
        } else {
            return null;
        }
    }
}
