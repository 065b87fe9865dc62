/*
 * Holds one service row as read by ServiceDBHelper, with setters that return the entry so a cursor
 * row can be copied in one chained call. Entries sort by virtual number, channel number and
 * service id, the order that the helper's cached lists and binary search use. A One Seg entry and
 * a regular entry of the same channel can be linked to each other, which changes the display name.
 * The entry can travel in a Parcel, carrying a reduced copy of its linked service, and can be
 * converted to a ServiceExt.
 */
package com.motorola.dtv.db;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.dtv.dtvexternal.model.ServiceExt;

/**
 * Service entry retrieved from database containing information about a service
 */
public class ServiceEntry implements Parcelable, Comparable<ServiceEntry> {
    
    /**
     * Database _id of the row; ServiceDBHelper matches on it when writing is_favorite.
     */
    private int mId;
    private int mChannelNumber;
    private String mChannelName;
    private int mVirtualChannelNumber;
    private int mServiceId;
    private String mServiceName;
    private boolean mIsOneSeg;
    private int mServiceNumber;
    private boolean mIsFavorite;
    
    /**
     * Set in pairs by ServiceDBHelper.processLinkedService, so two linked entries built there
     * point at each other; null when the service has no partner.
     */
    private ServiceEntry mLinkedService;
    
    public int getId() {
        return mId;
    }
    
    public ServiceEntry setId(int id) {
        mId = id;
        return this;
    }

    public int getChannelNumber() {
        return mChannelNumber;
    }

    public ServiceEntry setChannelNumber(int channelNumber) {
        mChannelNumber = channelNumber;
        return this;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public ServiceEntry setChannelName(String channelName) {
        // Trims surrounding whitespace, so a name of only blanks becomes empty and getDisplayName
        // treats it as missing.
        mChannelName = channelName == null ? null : channelName.trim();
        return this;
    }

    public int getVirtualChannelNumber() {
        return mVirtualChannelNumber;
    }

    public ServiceEntry setVirtualChannelNumber(int virtualChannelNumber) {
        mVirtualChannelNumber = virtualChannelNumber;
        return this;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public ServiceEntry setServiceId(int serviceId) {
        mServiceId = serviceId;
        return this;
    }

    public String getServiceName() {
        return mServiceName;
    }
    
    /**
     * Get the display name of the service. For One Seg channels or channels with linked service, 
     * the display name is the channel name, otherwise if the channel name is null or empty, the 
     * service name is returned.
     * @return Channel Name or Service Name according with the following rules:
     * - If entry is One Seg or has a linked service and Channel Name is un-empty String, return 
     * Channel Name.
     * - In the case described above for null or empty String channel names, return Service Name.
     */
    public String getDisplayName() {
        
        // A regular entry with no link skips this and returns the service name even when a channel
        // name is set.
        if (mLinkedService != null || isOneSeg()) {
            if (mChannelName != null && ! mChannelName.isEmpty()) {
                return mChannelName;
            }
        } 
        
        return mServiceName;
    }

    public ServiceEntry setServiceName(String serviceName) {
        mServiceName = serviceName == null ? null : serviceName.trim();
        return this;
    }

    public boolean isOneSeg() {
        return mIsOneSeg;
    }

    public ServiceEntry setIsOneSeg(boolean isOneSeg) {
        mIsOneSeg = isOneSeg;
        return this;
    }

    public int getServiceNumber() {
        return mServiceNumber;
    }

    public ServiceEntry setServiceNumber(int serviceNumber) {
        mServiceNumber = serviceNumber;
        return this;
    }

    public boolean getIsFavorite() {
        return mIsFavorite;
    }

    public ServiceEntry setIsFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
        return this;
    }
    
    /**
     * Return a formatted String containing the Service Number and Virtual Channel Number on the
     * following format: Virtual Channel.Service  
     * @return
     */
    @SuppressLint("DefaultLocale")
    public String getFormattedChannelServiceNumber() {
        // The stored service number is zero-based while the shown one starts at 1: virtual number
        // 5 with service number 0 gives "5.1".
        return String.format("%d.%d", mVirtualChannelNumber, mServiceNumber + 1);
    }
    
    /**
     * Set the service linked with the current one
     * @param linkedService
     */
    ServiceEntry setLinkedService(ServiceEntry linkedService) {
        mLinkedService = linkedService;
        return this;
    }
    
    /**
     * Retrieve the linked service
     * @return
     */
    public ServiceEntry getLinkedService() {
        return mLinkedService;
    }
    
    @Override
    public String toString() {
        return "Channel Number: " + mChannelNumber + ", Channel name: " + mChannelName
                + ", Virtual number: " + mVirtualChannelNumber + ", Service Id: " + mServiceId
                + ", Service Name: " + mServiceName + ", Is One Seg: " + mIsOneSeg
                + ", Service Number: " + mServiceNumber + ", Is Favorite: " + mIsFavorite;
    }

    /*************************************************************************************
     *                                       PARCELABLE                                  *
     *************************************************************************************/
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field,
        // including the flag byte before the optional linked fields.
        dest.writeInt(mId);
        dest.writeInt(mChannelNumber);
        dest.writeString(mChannelName);
        dest.writeInt(mVirtualChannelNumber);
        dest.writeInt(mServiceId);
        dest.writeString(mServiceName);
        dest.writeByte((byte) (mIsOneSeg ? 1 : 0));
        dest.writeInt(mServiceNumber);
        dest.writeByte((byte) (mIsFavorite ? 1 : 0));
        // Only part of the linked entry is written, never its own link; since linked entries refer
        // to each other, writing the whole linked entry would recurse without end.
        dest.writeByte((byte) (mLinkedService != null ? 1 : 0));
        if (mLinkedService != null) {
            dest.writeInt(mLinkedService.mId);
            dest.writeInt(mLinkedService.mServiceId);
            dest.writeString(mLinkedService.mServiceName);
            dest.writeByte((byte) (mLinkedService.mIsOneSeg ? 1 : 0));
            dest.writeInt(mLinkedService.mServiceNumber);            
        }
    }

    /**
     * Required by Parcelable; rebuilds entries through the Parcel constructor.
     */
    public static final Parcelable.Creator<ServiceEntry> CREATOR 
    = new Parcelable.Creator<ServiceEntry>() {
        @Override
        public ServiceEntry createFromParcel(Parcel in) {
            return new ServiceEntry(in);
        }

        @Override
        public ServiceEntry[] newArray(int size) {
            return new ServiceEntry[size];
        }
    };

    public ServiceEntry() {
        
    }
    
    /**
     * Reads fields in the order writeToParcel wrote them.
     */
    protected ServiceEntry(Parcel in) {
        mId = in.readInt();
        mChannelNumber = in.readInt();
        mChannelName = in.readString();
        mVirtualChannelNumber = in.readInt();
        mServiceId = in.readInt();
        mServiceName = in.readString();
        mIsOneSeg = in.readByte() != 0;
        mServiceNumber = in.readInt();
        mIsFavorite = in.readByte() != 0;
        
        boolean hasLinkedService = in.readByte() != 0;
        
        if (hasLinkedService) {
            // The linked copy takes channel number, name and virtual number from this entry, since
            // linked entries share a channel. Its favorite flag stays false and its own link stays
            // null, so after unparceling the link points one way only.
            mLinkedService = new ServiceEntry();
            mLinkedService.mId = in.readInt();
            mLinkedService.mChannelNumber = mChannelNumber;
            mLinkedService.mChannelName = mChannelName;
            mLinkedService.mVirtualChannelNumber = mVirtualChannelNumber;
            mLinkedService.mServiceId = in.readInt();
            mLinkedService.mServiceName = in.readString();
            mLinkedService.mIsOneSeg = in.readByte() != 0;
            mLinkedService.mServiceNumber = in.readInt();
        } else {
            mLinkedService = null;
        }
    }

    /**
     * Returns a ServiceExt object with the data of this service
     * @return
     */
    public ServiceExt toServiceExt() {
        // Copies channel and service fields only; the id, service number, favorite flag and link
        // are not carried over.
        ServiceExt serviceExt = new ServiceExt();
        serviceExt.setChannelNumber(mChannelNumber)
        .setChannelName(mChannelName)
        .setVirtualChannelNumber(mVirtualChannelNumber)
        .setServiceId(mServiceId)
        .setServiceName(mServiceName)
        .setIsOneSeg(mIsOneSeg);
        
        return serviceExt;
    }

    @Override
    public int compareTo(ServiceEntry another) {
        
        // Compares virtual number, then channel number, then service id, matching the ORDER BY in
        // getServiceList. Unequal values give 1 or -1 rather than a difference, so large ints
        // cannot overflow the result.
        if (this.getVirtualChannelNumber() == another.getVirtualChannelNumber()) {
            if (this.getChannelNumber() == another.getChannelNumber()) {
                return Integer.compare(this.getServiceId(), another.getServiceId());
            } else {
                return this.getChannelNumber() > another.getChannelNumber() ? 1 : -1;
            }
        } else {
            return this.getVirtualChannelNumber() > another.getVirtualChannelNumber() ? 1 : -1; 
        }
    }
}
