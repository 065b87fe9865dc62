package com.motorola.dtv.dtvexternal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The representation of a DTV service (also known as channel)
 * in order to exchange information with external applications.
 */
public class ServiceExt {

    /**
     * These keys are shared by the JSON constructor and toJSon(), so renaming one changes the
     * format that external applications read and write. Keys are case-sensitive, and the id key is
     * spelled "Id".
     */
    private static final String JSON_ID = "Id";
    private static final String JSON_CHANNEL_NUMBER = "channelNumber";
    private static final String JSON_CHANNEL_NAME = "channelName";
    private static final String JSON_VIRTUAL_CHANNEL_NUMBER = "virtualChannelNumber";
    private static final String JSON_SERVICE_ID = "serviceId";
    private static final String JSON_SERVICE_NAME = "serviceName";
    private static final String JSON_IS_ONE_SEG = "isOneSeg";

    private int mId;
    private int mChannelNumber;
    private String mChannelName;
    private int mVirtualChannelNumber;
    private int mServiceId;
    private String mServiceName;
    private boolean mIsOneSeg;

    /**
     * Retrieves the service id, which is the one used internally by
     * this framework, and may vary when the system is restarted.
     * @return The service id
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets the service id, which is the one used internally by
     * this framework.This id is the one required from an external
     * client application to set the channel to be presented.
     * @param id The service id
     * @return This object, so other setters can be chained
     */
    public ServiceExt setId(int id) {
        mId = id;
        return this;
    }

    /**
     * Retrieves the channel number associated with this service, that
     * should be reproduced even when the system is restarted.
     * @return The channel number
     */
    public int getChannelNumber() {
        return mChannelNumber;
    }

    /**
     * Sets the channel number associated with this service.
     * @param channelNumber The channel number
     * @return This object, so other setters can be chained
     */
    public ServiceExt setChannelNumber(int channelNumber) {
        mChannelNumber = channelNumber;
        return this;
    }

    /**
     * Retrieves the channel name associated with this service.
     * @return The channel name
     */
    public String getChannelName() {
        return mChannelName;
    }

    /**
     * Sets the channel name associated with this service.
     * @param channelName The channel name
     * @return This object, so other setters can be chained
     */
    public ServiceExt setChannelName(String channelName) {
        mChannelName = channelName;
        return this;
    }

    /**
     * Retrieves the virtual channel number associated with this service.
     * @return The virtual channel number
     */
    public int getVirtualChannelNumber() {
        return mVirtualChannelNumber;
    }

    /**
     * Sets the virtual channel number associated with this service.
     * @param virtualChannelNumber The virtual channel number
     * @return This object, so other setters can be chained
     */
    public ServiceExt setVirtualChannelNumber(int virtualChannelNumber) {
        mVirtualChannelNumber = virtualChannelNumber;
        return this;
    }

    /**
     * Retrieves the service id, usually referred as such in the SI tables.
     * @return The service id
     */
    public int getServiceId() {
        return mServiceId;
    }

    /**
     * Sets the service id, usually referred as such in the SI tables.
     * @param serviceId The service id
     * @return This object, so other setters can be chained
     */
    public ServiceExt setServiceId(int serviceId) {
        mServiceId = serviceId;
        return this;
    }

    /**
     * Retrieves the service name.
     * @return The service name
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Sets the service name.
     * @param serviceName The service name
     * @return This object, so other setters can be chained
     */
    public ServiceExt setServiceName(String serviceName) {
        mServiceName = serviceName;
        return this;
    }

    /**
     * Determines if this service corresponds to an ISDBT one segment service.
     * @return True if it is one-segment. False, otherwise.
     */
    public boolean isOneSeg() {
        return mIsOneSeg;
    }

    /**
     * Defines if this service corresponds to an ISDBT one segment service.
     * @param isOneSeg True if one-segment
     * @return This object, so other setters can be chained
     */
    public ServiceExt setIsOneSeg(boolean isOneSeg) {
        mIsOneSeg = isOneSeg;
        return this;
    }

    @Override
    public String toString() {
        return "Channel Number: " + mChannelNumber
                + ", Channel name: " + mChannelName
                + ", Virtual number: " + mVirtualChannelNumber
                + ", ServiceExt Id: " + mServiceId
                + ", ServiceExt Name: " + mServiceName
                + ", Is One Seg: " + mIsOneSeg
                + ", ServiceExt Number: " + mId;
    }

    /**
     * Builds an empty instance of ServiceExt.
     */
    public ServiceExt() {  }

    /**
     * Builds an instance of ServiceExt that is initialized with the information
     * already present in the JSONObject given as parameter.
     *
     * @param json The JSON with the service information to be loaded.
     */
    public ServiceExt(JSONObject json) {
        // A null JSON leaves every field at its default: 0 for numbers, null for names and false
        // for isOneSeg.
        if (json != null) {
            // A missing name stays null and the fields after it are still read. A missing or
            // mistyped number or isOneSeg ends parsing: fields read before it keep their parsed
            // values and the rest keep their defaults.
            try {
                mId = json.getInt(JSON_ID);
                mChannelNumber = json.getInt(JSON_CHANNEL_NUMBER);
                mChannelName = json.optString(JSON_CHANNEL_NAME, null);
                mVirtualChannelNumber = json.getInt(JSON_VIRTUAL_CHANNEL_NUMBER);
                mServiceId = json.getInt(JSON_SERVICE_ID);
                mServiceName = json.optString(JSON_SERVICE_NAME, null);
                mIsOneSeg = json.getBoolean(JSON_IS_ONE_SEG);
            } catch (JSONException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Retrieves the json representation of this service.
     *
     * @return The json representation of this service
     */
    public JSONObject toJSon() {
        // org.json drops a key whose value is null. A null channel or service name is therefore
        // left out of the output, and the JSON constructor reads it back as null.
        JSONObject json = new JSONObject();

        try {
            json.put(JSON_ID, mId);
            json.put(JSON_CHANNEL_NUMBER, mChannelNumber);
            json.put(JSON_CHANNEL_NAME, mChannelName);
            json.put(JSON_VIRTUAL_CHANNEL_NUMBER, mVirtualChannelNumber);
            json.put(JSON_SERVICE_ID, mServiceId);
            json.put(JSON_SERVICE_NAME, mServiceName);
            json.put(JSON_IS_ONE_SEG, mIsOneSeg);
        } catch (JSONException e) {
            // Callers get null rather than a partly filled object, so they must check the result
            // before using it.
            json = null;
        }

        return json;
    }
}
