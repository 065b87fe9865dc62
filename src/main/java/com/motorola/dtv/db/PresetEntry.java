/*
 * Holds one preset row as read from preset_view. Each setter returns the same object, so
 * PresetDBHelper can fill every field in one chained expression.
 */
package com.motorola.dtv.db;

import java.util.Date;

public class PresetEntry {
    private int mId;
    private String mPresetName;
    private int mAreaCode;
    private int mChannelsCount;
    private String mCity;
    private String mState;
    /**
     * Stays null until setSaveDate is called, so getSaveDate returns null for an entry never
     * filled from the database.
     */
    private Date mSaveDate;

    public int getId() {
        return mId;
    }

    public PresetEntry setId(int id) {
        this.mId = id;
        return this;
    }

    public String getPresetName() {
        return mPresetName;
    }

    public PresetEntry setPresetName(String presetName) {
        this.mPresetName = presetName;
        return this;
    }

    public int getAreaCode() {
        return mAreaCode;
    }

    public PresetEntry setAreaCode(int areaCode) {
        this.mAreaCode = areaCode;
        return this;
    }

    public String getCityName() {
        return mCity;
    }

    public PresetEntry setCityName(String city) {
        this.mCity = city;
        return this;
    }

    public String getStateName() {
        return mState;
    }

    public PresetEntry setStateName(String state) {
        this.mState = state;
        return this;
    }

    public int getChannelsCount() {
        return mChannelsCount;
    }

    public PresetEntry setChannelsCount(int channelsCount) {
        this.mChannelsCount = channelsCount;
        return this;
    }

    /**
     * Takes milliseconds since the epoch, the form in which createNewPreset stores save_date, and
     * wraps them in a new Date.
     */
    public PresetEntry setSaveDate(long saveDate) {
        this.mSaveDate = new Date(saveDate);
        return this;
    }

    public Date getSaveDate() {
        return mSaveDate;
    }
}
