/*
 * Cuts the payload of each parsed PES into access units and passes them to the StreamController
 * with computed timestamps. After the header parse it scans the remaining bytes for 3- or 4-byte
 * start codes and uses NAL type 9 units as access unit boundaries. The first SPS and PPS units are
 * kept and sent as codec data once both are present, and the SPS frame rate sets the frame
 * interval. Units after the first in a PES get their PTS and DTS advanced by one interval each.
 */
package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.VideoUtils;

public class VideoES extends PES {
	private final static String TAG = VideoES.class.getSimpleName();

    private final static int START_CODE_PREFIX = 0x01;   		
    
    private final static short AU  = 9;
    private final static short SPS = 7;
    private final static short PPS = 8;
    private final static short IDR = 5;
    /**
     * Reset for every PES, so it offsets PTS only within one PES; the DTS counter below resets
     * only when a new DTS base is taken.
     */
    private int mAuCounter = 0;
    private int mDtsAuCounter = 0;
    private long mDts = INVALID_TIMESTAMP;
    /**
     * 33367 µs is one frame at about 29.97 frames per second.
     */
    private static final int DEFAULT_VSYNC = 33367;
    private int mVsync = DEFAULT_VSYNC;
    private boolean mFoundDtsOnce = false;
    /**
     * Only the first SPS and PPS are captured; later ones are never copied again.
     */
    private byte [] mPPSBuffer = null;
    private byte [] mSPSBuffer = null;
    
    public VideoES(int pid) {
    	super(pid);
    }
    public VideoES(int pid, StreamController streamController) {
    	super(pid, streamController);
    	mStreamController = streamController;
    }
    
    public void parse(BitStream bs) throws BitStreamException, NonLoggableException, ParserException {
    	super.parse(bs);
    	mAuCounter = 0;
    	//Save DTS for this access unit. If no DTS, we'll use PTS after finding first DTS
    	if(getDTS()!=INVALID_TIMESTAMP){
    		mFoundDtsOnce = true;
    		mDtsAuCounter = 0;
    		mDts = getDTS();
    	} else if(!mFoundDtsOnce){
    		mDtsAuCounter = 0;
    		mDts = getPTS();
    	}

    	// Set by PES.parse; a value of zero or less means the header consumed the whole declared
    	// length.
    	if (mRemainingBits <= 0) {
    		Logger.e(TAG, "mRemainingBits: " + mRemainingBits);
    		throw new ParserException();
    	}
    	
    	// 24 bit for finding 0x000001 and 32 bit for 0x00000001

    	byte[] buf = bs.getRemainingBuffer();	
		
    	if(buf != null)
    	{
	    	if( mStreamController != null )
	    	{    	
	        	int i = 0;
	        	boolean hasIdr = false;
	        	boolean hasSps = false;
	        	boolean hasPps = false;
	        	
	        	int auPos = -1;
	        	int nalType = -1;
	        	int startAuPos = -1;
	        	int startNalPos = -1;
	
		    	// Stopping four bytes early keeps buf[i+3] and the NAL header byte read below
		    	// inside the array.
		    	while (i < buf.length - 4) {
		    		
		    		int startCodePrefix = ((((int)buf[i] & 255) << 16)
		    							| (((int)buf[i+1] & 255) << 8)
		    							| (((int)buf[i+2]) & 255));
		
		    		int startCode = ((((int)buf[i] & 255) << 24)
	    							| (((int)buf[i+1] & 255) << 16)
	    							| (((int)buf[i+2] & 255) << 8)
	    							| (((int)buf[i+3]) & 255));
		    		
		    		int startCodeSize;
		    		if (startCode == START_CODE_PREFIX) {
		    			startCodeSize = 4;
		    		}
		    		else if (startCodePrefix == START_CODE_PREFIX) {
		    			startCodeSize = 3;
		    		}
		    		else {
		    			startCodeSize = 0;
		    		}
		    		
		    		if (startCodeSize > 0) {
		
		    			// A new start code ends the previous NAL unit
		    			if (nalType == AU && (auPos != -1) && (startAuPos != -1)) {
		    				addVideoData(hasIdr, buf, startAuPos, auPos - startAuPos);

			                hasIdr = false;
		    				hasSps = false;
		    				hasPps = false;
		    			}
		    			else if (nalType == SPS && mSPSBuffer == null) {
	    		    		int size = i - startNalPos; 
	    		    		mSPSBuffer = new byte[size];
	    		    		System.arraycopy(buf, startNalPos, mSPSBuffer, 0, size);
	    		    		
	    		    		if (mPPSBuffer != null)
	    		    			mStreamController.setVideoCodecSpecificData(mPID, mSPSBuffer, mPPSBuffer);
	    		    		
	    		    		calculateVsyncFromSps();
		    			}
		    			else if (nalType == PPS && mPPSBuffer == null) {
	    		    		int size = i - startNalPos;
	    		    		mPPSBuffer = new byte[size];
	    		    		System.arraycopy(buf, startNalPos, mPPSBuffer, 0, size);
	    		    		
	    		    		if (mSPSBuffer != null)
	    						mStreamController.setVideoCodecSpecificData(mPID, mSPSBuffer, mPPSBuffer);
		    			}
		    			
		    			// The low five bits of the byte after the start code give the NAL type.
		    			nalType = buf[i + startCodeSize] & 0x1F;
		    			
		    			if (nalType == IDR) {
		    				hasIdr = true;
		    			}
		    			else if (nalType == SPS) {
		    				hasSps = true;
		    			}
		    			else if (nalType == PPS) {
		    				hasPps = true;
		    			}
		    			else if (nalType == AU) {
		    				startAuPos = auPos;
		    				auPos = i;
		    			}
		    			
                    	// An SPS and a PPS in one unit mark it as a key unit even without an IDR
                    	// slice.
                    	if (hasSps && hasPps) 
                    		hasIdr = true;
		    			
		    			startNalPos = i;
		    			i += startCodeSize + 1;
		    		}
		    		else {
		    			i++;
		    		}
		    	}
		    	
		    	// The tail from the last delimiter, or the whole payload if none was found, is
		    	// sent with the flags gathered since the last send.
		    	int lastAuPos = 0;
		    	if (auPos >= 0) {
		    		lastAuPos = auPos;
		    	}
		    	
		    	addVideoData(hasIdr, buf, lastAuPos, buf.length - lastAuPos);
	    	}
    	}
    }

	private void calculateVsyncFromSps() throws BitStreamException {
		float fps = VideoUtils.extractVideoInfo(mSPSBuffer).fps;
		// Rates outside (15, 60] leave the interval unchanged; 25 fps gives about 40000 µs.
		if(fps>15 && fps<=60)//Just a safeguard here, only play back with reasonable fps
		{
			mVsync = (int)(1.0F / fps * 1000.0F * 1000.0F); // in microseconds
			Logger.d(TAG, "Found time between frames: " + mVsync + "ms");
		}
	}
    

	private void addVideoData(boolean hasIdr, byte[] buf, int startAuPos,
			int startAuSize) {
		if(buf!=null){
			// Each call advances both counters, so the third unit of a PES gets PTS plus 2 *
			// mVsync.
			mStreamController.addVideoData(mPID, buf, 
					startAuPos, startAuSize, getPTS() + (long) mAuCounter * mVsync,
					mDts + (long) mDtsAuCounter * mVsync, hasIdr);
			mAuCounter++;
			mDtsAuCounter++;
		}
	}
    
}
