package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.isdbt.TSPackage;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.PESWrongStartCodeException;
import com.motorola.dtv.isdbt.exceptions.PacketSizeMismatchException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;
import com.motorola.dtv.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Parses a PES packet header.
 */
public class PES {
	
    /**
     * The tag is taken from the runtime class, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();
	/**
	 * Starts at -1 so the first TS packet never matches the duplicate check, because continuity
	 * counters run 0..15.
	 */
	private int mLastCounter = -1;
    private final List<TSPackage> mPackets = new LinkedList<TSPackage>();
    private final Queue<BitStream> mPESPackets = new LinkedList<BitStream>();
    private BitStream mBitStream;
    private boolean mAlreadySaved = false;
    
    int mRemainingBits;
    
    public PES(int pid) {
    	mPID = pid;
    	mPESPackets.clear();
    }
    
    public PES(int pid, StreamController streamController) {
    	mPID = pid;
    	mStreamController = streamController;
    	mPESPackets.clear();
    }
    
    /** Start code prefix (3 bytes).
     *  This field shall be equal to '0000 0000 0000 0000 0000 0001'. */
    private int mPAcketStartCodePrefix;
    
    /** Stream id */
    private static final int STREAM_ID_PROGRAM_STREAM_MAP = 0xBC;			// 1011 1100
    private static final int STREAM_ID_PADDING_STREAM = 0xBE;				// 1011 1110
    private static final int STREAM_ID_PRIVATE_STREAM_2 = 0xBF;				// 1011 1111
    private static final int STREAM_ID_ECM_STREAM = 0xF0;					// 1111 0000
    private static final int STREAM_ID_EMM_STREAM = 0xF1;					// 1111 0001
    private static final int STREAM_ID_DSMCC_STREAM = 0xF2;					// 1111 0010
    private static final int STREAM_ID_ITU_T_REC_H222_1_TYPE_E = 0xF8;		// 1111 1000
    private static final int STREAM_ID_PROGRAM_STREAM_DIRECTORY = 0xFF;		// 1111 1111
    private int mStreamID;
    
    /** PES Packet length in bytes following the PES packet length field. */
    private int mPESPacketLength;
    
    private int mReserved01;				// 2 bits
    private int mPESScramblingControl;		// 2 bits
    private boolean mPESPriority;
    private boolean mDataAlignmentIndicator;
    private boolean mCopyright;
    private boolean mOriginalOrCopy;
    /** pts_dts_flag (2 bits)
     *  '10' : indicates that the PTS fields are present in the PES packet header
     *  '01' : is forbidden
     *  '00' : indicates that no PTS or DTS fields are present in the PES packet header
     */
    protected boolean hasPTS;
    protected boolean hasDTS;
    private boolean hasESCR;
    private boolean hasESRate;
    private boolean hasDSMTrickMode;
    private boolean hasAdditionalCopyInfo;
    private boolean hasPESCRC;
    private boolean hasPESExtension;
    /** Specifies the total number of bytes occupied by the optional fields and
     *  any stuffing bytes contained in this PES packet header. */
    private int mPESHeaderDataLength;
    private int mRemainingHeaderBits;
    
    /* When the PTS_DTS_flags field is set to '10', the PTS fields shall be present
     * in the PES packet header.
     * When the PTS_DTS_flags field is set to '11', both the PTS fields and DTS
     * fields shall be present in the PES packet header.
     * When the PTS_DTS_flags field is set to '00', neither the PTS fields nor the DTS
     * fields shall be present in the PES packet header. */
    protected int mReserved02;				// 4 bits
    protected PESTime mPTS;
    private int mReserved03;				// 4 bits
    protected PESTime mDTS;
    
    protected final int mPID;
    protected StreamController mStreamController;
    
    static final int INVALID_TIMESTAMP = -1;
    
    /** Starts the parsing of a PES Packet 
     * @throws ParserException */
    public void parse(BitStream bs) throws BitStreamException, NonLoggableException, ParserException {
    	// Packet_start_code_prefix (24 bit)
    	mPAcketStartCodePrefix = bs.getBits(24);
    	// The 24-bit start code prefix must be exactly 0x000001, otherwise the packet is rejected
    	// before any other field is read.
    	if (mPAcketStartCodePrefix != 0x01) {
    		throw new PESWrongStartCodeException();
    	}

    	// Stream ID (8 bit)
    	mStreamID = bs.getBits(8);
    	
    	// PES Packet length (2 byte)
    	mPESPacketLength = bs.getBits(16);
    	// A length of 0 means the packet length is unbounded, so everything left in the buffer is
    	// counted as packet data.
    	if (mPESPacketLength == 0) {
    		mRemainingBits = 8 * bs.getRemainingBufferLength();
    	}
    	else {
    		mRemainingBits = 8 * mPESPacketLength;
    	}
    	
    	// A declared length larger than the buffered data throws. A length of 0 never triggers
    	// this check.
    	if (mPESPacketLength > bs.getRemainingBufferLength()) {
    		throw new PacketSizeMismatchException("PES Size Mismatch: length=" + mPESPacketLength + ", remaining=" + bs.getRemainingBufferLength());
    	}
    	
    	// Reset here so that stream IDs without an optional header skip no header bytes in the
    	// loop below.
    	mRemainingHeaderBits = 0;		// Initialized data
    	
    	// These stream IDs carry no flags or optional header fields. Their packet data follows the
    	// length field directly.
    	if ((mStreamID == STREAM_ID_PROGRAM_STREAM_MAP)
    			|| (mStreamID == STREAM_ID_PADDING_STREAM)
    			|| (mStreamID == STREAM_ID_PRIVATE_STREAM_2)
    			|| (mStreamID == STREAM_ID_ECM_STREAM)
    			|| (mStreamID == STREAM_ID_EMM_STREAM)
    			|| (mStreamID == STREAM_ID_DSMCC_STREAM)
    			|| (mStreamID == STREAM_ID_ITU_T_REC_H222_1_TYPE_E)
    			|| (mStreamID == STREAM_ID_PROGRAM_STREAM_DIRECTORY)) {
    		// PES packets contain PES packet data fields
    	}
    	else {
    		mReserved01 = bs.getBits(2);
    		mRemainingBits -= 2;
    		
    		mPESScramblingControl = bs.getBits(2);
    		mRemainingBits -= 2;
    		
    		mPESPriority = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		mDataAlignmentIndicator = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		mCopyright = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		mOriginalOrCopy = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasPTS = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasDTS = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasESCR = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasESRate = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasDSMTrickMode = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasAdditionalCopyInfo = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasPESCRC = bs.getBoolean();
    		mRemainingBits -= 1;
    		
    		hasPESExtension = bs.getBoolean();
    		mRemainingBits -= 1;

    		mPESHeaderDataLength = bs.getBits(8);
    		mRemainingBits -= 8;
    		// Header data length is in bytes and is converted to bits. Each optional field read is
    		// subtracted, and whatever remains is skipped below.
    		mRemainingHeaderBits = mPESHeaderDataLength * 8;    		
    	
    		// Each timestamp takes 40 bits: 4 prefix bits plus the 36 bits PESTime reads
    		// (3+1+15+1+15+1).
    		if (hasPTS) {
    			mReserved02 = bs.getBits(4);
    			mRemainingBits -= 4;
    			mRemainingHeaderBits -= 4;
    		
    			mPTS = new PESTime(bs, "PTS");
    			mRemainingBits -= 36;
    			mRemainingHeaderBits -= 36;
    		
    			// DTS is read only inside the PTS branch, so a DTS flag without a PTS flag reads
    			// nothing.
    			if (hasDTS) {
    				mReserved03 = bs.getBits(4);
    				mRemainingBits -= 4;
    				mRemainingHeaderBits -= 4;
    			
    				mDTS = new PESTime(bs, "DTS");
    				mRemainingBits -= 36;
    				mRemainingHeaderBits -= 36;
    			} else {
    				this.mDTS = null;
    			}
    		} else {
    			// A PES without PTS keeps the last one: LATM steps on from it, and -1 would skew the PTS offset.
    			mDTS = null;
    		}
    		
    		// The header data length must cover the timestamps read. For example, PTS plus DTS
    		// need 80 bits (10 bytes), so a length of 5 gives -40 and throws.
    		if (mRemainingHeaderBits < 0) {
    			throw new PacketSizeMismatchException("PES Header Size Mismatch: header data length=" + mPESHeaderDataLength);
    		}
    		
    		/* TODO
    		 * PTS and DTS are very important, please see these fields before add a new method here */
    	}
    	
    	// Skip unknown data
    	while (mRemainingHeaderBits > 0) {
    		// Whole bytes are skipped while more than 8 bits remain, and the last 8 or fewer bits
    		// are skipped one at a time. Afterwards the stream is at the start of the payload, and
    		// mRemainingBits counts the payload bits.
    		if (mRemainingHeaderBits > 8) {
    			bs.getBits(8);
    			mRemainingBits -= 8;
    			mRemainingHeaderBits -= 8;
    		}
    		else {
    			bs.getBits(1);
    			mRemainingBits -= 1;
    			mRemainingHeaderBits -= 1;
    		}
    	}
    }
    
    public void addTSPacket(TSPackage tsp) throws BitStreamException, NonLoggableException, ParserException 
    {
    	int packetCounter = tsp.getContinuityCounter();
    	byte[] packetPayload;
    	
    	// A repeated continuity counter is treated as a duplicate TS packet and dropped.
    	if (mLastCounter == packetCounter) {		
    		return;
    	}
    	
    	// A payload start ends the PES in progress. It is queued only if this packet continues the
    	// counter sequence, otherwise it is recycled. A PES is therefore queued only when the next
    	// PES starts.
    	if (tsp.getPayloadStartIndicator()) {
    		if (mBitStream != null) {
    			if (packetCounter == getExpectedCounter()) {
    				mPackets.add(tsp);
    				addPacketToParse(mBitStream);
    			} else {
    				mBitStream.recycle();
    			}
    		}
    		
    		// mPackets holds the TS packets of the PES in progress, for savePackets.
    		mPackets.clear();
    		mPackets.add(tsp);
    		
    		packetPayload = tsp.getPayload();
    		if (packetPayload != null) {
    			mBitStream = new BitStream(packetPayload, 0, packetPayload.length);
    		}
    	} else {
    		// Continuation packets that arrive before any start packet are ignored.
    		if (mBitStream != null) {
	    		if (packetCounter == getExpectedCounter()) {
	    			packetPayload = tsp.getPayload();
					mBitStream.append(packetPayload);
					mPackets.add(tsp);
	    		} else {
	    			// A counter gap discards the partial PES. Later continuation packets are
	    			// ignored until the next payload start.
	    			mPackets.clear();
					if (mBitStream != null) {
						mBitStream.recycle();	
					}
					mBitStream = null;
	    		}
    		}
    	}
    	
    	// The counter is updated even for ignored packets, so gaps are measured against the last
    	// packet seen.
    	mLastCounter = tsp.getContinuityCounter();
    }

    private int getExpectedCounter() {
		// The continuity counter is 4 bits and wraps, e.g. 15 is followed by 0.
		return (mLastCounter+1) % 16;
	}

	private void addPacketToParse(BitStream packet) 
    {
        mPESPackets.add(packet);
    }
	
	public boolean hasPacketsToParse()
	{
		return !mPESPackets.isEmpty();
	}

	public void parseNextPacket() throws ParserException, NonLoggableException, BitStreamException 
	{
		// poll returns null when the queue is empty, so this call does nothing then. The stream is
		// recycled after parsing.
		BitStream stream = mPESPackets.poll();
		if(stream != null){
			parse(stream);
			stream.recycle();
		}		
	}

	public void print(String prefix) {
    	Logger.p(prefix);
    	    	        	
        Logger.phex(prefix, "Packet Start Code Prefix", mPAcketStartCodePrefix, 24);        
        Logger.phex(prefix, "Stream ID", mStreamID, 8);
        Logger.p(prefix, "PES Packet Length", mPESPacketLength);
    	
        if ((mStreamID == STREAM_ID_PROGRAM_STREAM_MAP)
    			|| (mStreamID == STREAM_ID_PADDING_STREAM)
    			|| (mStreamID == STREAM_ID_PRIVATE_STREAM_2)
    			|| (mStreamID == STREAM_ID_ECM_STREAM)
    			|| (mStreamID == STREAM_ID_EMM_STREAM)
    			|| (mStreamID == STREAM_ID_DSMCC_STREAM)
    			|| (mStreamID == STREAM_ID_ITU_T_REC_H222_1_TYPE_E)
    			|| (mStreamID == STREAM_ID_PROGRAM_STREAM_DIRECTORY)) {
    		// PES packets contain PES packet data fields
    	}
    	else {

    		Logger.p(prefix, "'10' (2)", mReserved01);
    		Logger.p(prefix, "PES Scrambling Control", mPESScramblingControl);
    		Logger.p(prefix, "PES Priority", mPESPriority);
    		Logger.p(prefix, "Data Alignment Indicator", mDataAlignmentIndicator);
    		Logger.p(prefix, "Copyright", mCopyright);
    		Logger.p(prefix, "Original or copy", mOriginalOrCopy);
    		Logger.p(prefix, "has PTS", hasPTS);
    		Logger.p(prefix, "has DTS", hasDTS);
    		Logger.p(prefix, "has ESCR", hasESCR);
    		Logger.p(prefix, "has ES Rate", hasESRate);
    		Logger.p(prefix, "has DSM Trick Mode", hasDSMTrickMode);
    		Logger.p(prefix, "has Additional Copy Info", hasAdditionalCopyInfo);
    		Logger.p(prefix, "has PES CRC", hasPESCRC);
    		Logger.p(prefix, "has PES Extension", hasPESExtension);
    		Logger.p(prefix, "PES Header Data Length", mPESHeaderDataLength);
    		   	
        	if (hasPTS) {
        		Logger.p(prefix, 1, "'0010' (2)", mReserved02);
        		mPTS.print(prefix, 1);
        	
        		if (hasDTS) {
        			Logger.p(prefix, 1, "'0011' (2)", mReserved03);
        			mDTS.print(prefix, 1);
        		}
        	}
        	
        	/* TODO
        	 * PTS and DTS are very important, please see these fields before add a new method here */
    	}
    }
    
    public void savePackets(Exception exception) {
    	// Packets are saved at most once per PES instance, however many errors follow.
    	if (!mAlreadySaved) 
    	{
    		Logger.savePackets(this.getClass().getSimpleName(), mPID, mPackets, exception);
    		mAlreadySaved = true;
    	}
    }	
    public long getPTS() {
    	// Returns -1 when no PTS has been parsed.
    	if (mPTS==null)
    		return INVALID_TIMESTAMP;
    	return mPTS.getMicroseconds();
    }
    public long getDTS() {
    	if (mDTS==null)
    		return INVALID_TIMESTAMP;
    	return mDTS.getMicroseconds();
	}
}
