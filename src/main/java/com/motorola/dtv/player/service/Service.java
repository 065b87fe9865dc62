/*
 * Holds what is known about one broadcast service: its ID, a service number taken from the ID,
 * name, type, copy control info, PMT and one-seg flags, and its elementary streams. addStreams
 * sorts incoming StreamData into video, audio, caption and other lists, borrowing from the other
 * list when no video or audio stream was recognised, and marks the stream info as present. The
 * selection getters then pick a stream from those lists, preferring a requested component tag or a
 * primary stream and falling back to the first entry. The stream lists are guarded by the object's
 * monitor through the synchronized methods; the plain setters and getters are not synchronized.
 */
package com.motorola.dtv.player.service;

import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.player.CopyControlInfo;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Service {

	public static final int SERVICE_TYPE_FULL_SEG = 0x01;
	public static final int SERVICE_TYPE_ONE_SEG = 0xc0;

	private String mServiceName;
	private int mServiceType;
	private CopyControlInfo mCopyControlInfo;
	/**
	 * Becomes true on the first addStreams call and is never reset.
	 */
	private boolean hasStreamInfo = false;
	private List<StreamData> mVideoStreams = new ArrayList<StreamData>();
	private List<StreamData> mAudioStreams = new ArrayList<StreamData>();
	private List<StreamData> mCaptionStreams = new ArrayList<StreamData>();
	private List<StreamData> mOtherStreams = new ArrayList<StreamData>();
	private final int mServiceID;
	private int mServiceNumber;
	/**
	 * Starts true, so a service counts as having a PMT until told otherwise.
	 */
	private boolean mHasPMT = true;
	private boolean mIsOneSeg = false;

	public Service(int id) {
		mServiceID = id;
		// The service number is the low three bits of the ID; e.g. ID 0x0419 gives number 1.
		mServiceNumber = id & 0x07;
	}

	/**
	 * Appends to the existing lists, so a second call adds to the earlier streams rather than
	 * replacing them.
	 */
	public synchronized void addStreams(List<StreamData> streams) {
		for (StreamData sd : streams) {
			if (sd.isVideoStream()) {
				mVideoStreams.add(sd);
			} else if (sd.isAudioStream()) {
				mAudioStreams.add(sd);
			} else if (sd.isCaptionStream()) {
				mCaptionStreams.add(sd);
			} else {
				mOtherStreams.add(sd);
			}
		}
		// No video stream found: take the first other stream of a video stream type
		if (mVideoStreams.isEmpty()) {
			for (StreamData sd : mOtherStreams) {
				if (sd.isVideoStreamType()) {
					mVideoStreams.add(sd);
					break;
				}
			}
		}
		// No audio stream found: take the first other stream of an audio stream type
		if (mAudioStreams.isEmpty()) {
			for (StreamData sd : mOtherStreams) {
				if (sd.isAudioStreamType()) {
					mAudioStreams.add(sd);
					break;
				}
			}
		}
		hasStreamInfo = true;
	}

	public void setServiceType(int serviceType) {
		mServiceType = serviceType;
	}

	public void setServiceName(String name) {
		mServiceName = name;
	}

	public void print() {
		Logger.d("Service  ID:     " + this.mServiceID);
		Logger.d("Service  Number: " + this.mServiceNumber);
		Logger.d("Service  Name:   " + this.mServiceName);
		Logger.d("Service  Type:   " + this.mServiceType);
	}

	public int getServiceID() {
		return mServiceID;
	}

	public int getServiceNumber() {
		return mServiceNumber;
	}

	public boolean isTVService() {
		// Bits 3 and 4 form a two-bit area type; 0 and 3 count as TV, 1 and 2 do not; e.g. ID
		// 0x0408 gives 1 and is not TV.
		int areaType = (mServiceID & 0x18) >> 3;
		return (areaType == 0 || areaType == 3);
	}

	/**
	 * The first audio stream is the default unless a later one is primary and it is not. A stream
	 * whose tag matches wins over the default; if several match, the last one does. With no audio
	 * streams the result is null.
	 */
	public synchronized StreamData getAudio(int componentTag) {
		StreamData selectedAudio = null;
		StreamData defaultAudio = null;
		for (StreamData sd : mAudioStreams) {
			if (defaultAudio == null) {
				defaultAudio = sd;
			} else if (sd.isPrimaryAudioStream() && !defaultAudio.isPrimaryAudioStream()) {
				defaultAudio = sd;
			}
			if (sd.getComponentTag() == componentTag) {
				selectedAudio = sd;
			}
		}
		return (selectedAudio != null) ? selectedAudio : defaultAudio;
	}

	/**
	 * Returns the first primary video stream, else the first video stream, else null.
	 */
	public synchronized StreamData getPrimaryVideo() {
		StreamData defaultVideo = null;
		for (StreamData sd : mVideoStreams) {
			if (sd.isPrimaryVideoStream()) {
				return sd;
			}
		}
		return mVideoStreams.isEmpty() ? defaultVideo : mVideoStreams.get(0);
	}

	/**
	 * Same rule as getPrimaryVideo, applied to caption streams.
	 */
	public synchronized StreamData getPrimaryCaption() {
		StreamData defaultCaption = null;
		for (StreamData sd : mCaptionStreams) {
			if (sd.isPrimaryCaptionStream()) {
				return sd;
			}
		}
		return mCaptionStreams.isEmpty() ? defaultCaption : mCaptionStreams.get(0);
	}

	public String getServiceName() {
		return mServiceName;
	}

	public boolean hasStreamInfo() {
		return hasStreamInfo;
	}

	public synchronized List<StreamData> getAudioStreams() {
		// Returns a copy, so callers can change it without touching this service's list.
		return new ArrayList<StreamData>(mAudioStreams);
	}

	public synchronized List<StreamData> getVideoStreams() {
		// Returns the internal list itself, not a copy.
		return mVideoStreams;
	}

	public int getServiceType() {
		return mServiceType;
	}

	public void setCopyControlInfo(CopyControlInfo copyControlInfo) {
		mCopyControlInfo = copyControlInfo;
	}

	public CopyControlInfo getCopyControlInfo() {
		return mCopyControlInfo;
	}

	public void setHasPMT(boolean hasPMT) {
		mHasPMT = hasPMT;
	}

	public boolean hasPMT() {
		return mHasPMT;
	}

	public void setIsOneSeg(boolean isOneSeg) {
		mIsOneSeg = isOneSeg;
	}

	public boolean isOneSeg() {
		return mIsOneSeg;
	}
}
