/*
 * Parses one event entry of an event information table and answers questions about it from its
 * descriptors. The constructor reads the fixed header in stream order, leaving date and time
 * decoding to DateUtil, then hands the 12-bit loop length to Descriptor.getEitDescriptors. The
 * getters scan that list: name, text and rating use the first matching descriptor, audio
 * descriptors are all collected, and copy control information merges two descriptor kinds into one
 * object.
 */
package com.motorola.dtv.isdbt.si.subparser;

import com.motorola.dtv.isdbt.si.descriptor.AudioComponentDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ContentAvailabilityDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.DigitalCopyControlDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ShortEventDescriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.CopyControlInfo;
import com.motorola.dtv.util.DateUtil;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class EITEvent {
	private final int mEventID;
	private final GregorianCalendar mStartTime;
	private final GregorianCalendar mDuration;
	private final int mRunningStatus;
	private final boolean mFreeCAMode;
	private final int mDescriptorsLoopLength;
	private final List<Descriptor> mDescriptors;

	public EITEvent(final BitStream bitStream) throws BitStreamException {
		mEventID = bitStream.getBits(16);
		mStartTime = DateUtil.getDate(bitStream);
		mDuration = DateUtil.getTime(bitStream);
		// Running status (3 bits), the free CA flag (1 bit) and the loop length (12 bits) together
		// fill two bytes.
		mRunningStatus = bitStream.getBits(3);
		mFreeCAMode = bitStream.getBoolean();
		mDescriptorsLoopLength = bitStream.getBits(12);
		// The loop length bounds how many bytes of descriptors are parsed, 0 to 4095.
		mDescriptors = Descriptor.getEitDescriptors(bitStream,
				mDescriptorsLoopLength);
	}
	
	public void print(final String logTag, final int printIndent) {
		Logger.p(logTag, printIndent, "Event ID", mEventID);
		Logger.p(logTag, printIndent, "Start Time", DateUtil.getPrintableDate(mStartTime));
		Logger.p(logTag, printIndent, "Duration", DateUtil.getPrintableTime(mDuration));
		Logger.p(logTag, printIndent, "Running Status", mRunningStatus);
		Logger.p(logTag, printIndent, "Free CA Mode", mFreeCAMode);
		Logger.p(logTag, printIndent, "Descriptors Loop Length", mDescriptorsLoopLength);
		for (final Descriptor descriptor : mDescriptors) {
			descriptor.print(logTag, printIndent + 1);
		}
	}
	
	/**
	 * Only the first ShortEventDescriptor counts; with none, an empty string is returned rather
	 * than null, which toString concatenates directly.
	 */
	public String getEventName() {
		for (final Descriptor descriptor : mDescriptors) {
			if (descriptor instanceof ShortEventDescriptor) {
				return ((ShortEventDescriptor)descriptor).getEventName();
			}
		}
		return "";
	}
	
	public String getEventText() {
		for (final Descriptor descriptor : mDescriptors) {
			if (descriptor instanceof ShortEventDescriptor) {
				return ((ShortEventDescriptor)descriptor).getEventText();
			}
		}
		return "";
	}

	public GregorianCalendar getStartTime() {
		return mStartTime;
	}
	
	public GregorianCalendar getDuration() {
		return mDuration;
	}
	
	public String toString() {
		String res = "";
		res = res + "Start Time " + DateUtil.getPrintableDate(mStartTime) + " ";
		res = res + "Duration" + DateUtil.getPrintableTime(mDuration) + " ";
		res = res + "Event Name: " + getEventName() + " ";
		return res;
	}
	
	/**
	 * Returns null when no ParentalRatingDescriptor is present, so callers must check before use.
	 */
	public ParentalRatingDescriptor.AgeRating getAgeRating() {
		for (final Descriptor descriptor : mDescriptors) {
			if (descriptor instanceof ParentalRatingDescriptor) {
				return ((ParentalRatingDescriptor)descriptor).getAgeRating();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a new list on each call, empty when the event carries no audio descriptors.
	 */
	public List<AudioComponentDescriptor> getAudioDescriptors() {
		final List<AudioComponentDescriptor> res = new ArrayList<AudioComponentDescriptor>();
		for (final Descriptor descriptor : mDescriptors) {
			if (descriptor instanceof AudioComponentDescriptor) {
				res.add((AudioComponentDescriptor) descriptor);
			}
		}
		
		return res;
	}

	/**
	 * Creates the CopyControlInfo on the first matching descriptor and returns null when neither
	 * kind is present. The two kinds fill separate fields of the same object, while a later
	 * descriptor of one kind overwrites the values set by an earlier one of that kind.
	 */
	public CopyControlInfo getCopyControlInfo() {
		CopyControlInfo info = null;
		for (final Descriptor descriptor : mDescriptors) {
			if (descriptor instanceof DigitalCopyControlDescriptor) {
				if (info == null) {
					info = new CopyControlInfo();
				}
				DigitalCopyControlDescriptor ccd = (DigitalCopyControlDescriptor)descriptor;
				info.setCopyControlType(ccd.getCopyControlType());
				info.setDigitalRecordingControlData(ccd.getDigitalRecordingControlData());
				info.setAPSControlData(ccd.getAPSControlData());
			} else
			if (descriptor instanceof ContentAvailabilityDescriptor) {
				if (info == null) {
					info = new CopyControlInfo();
				}
				ContentAvailabilityDescriptor cad = (ContentAvailabilityDescriptor) descriptor;
				info.setImageConstrainToken(cad.getImageConstraintToken());
				info.setEncryptionMode(cad.getEncryptionMode());
			}
		}
		
		return info;
	}
}
