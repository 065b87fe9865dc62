/*
 * Reads the general audio specific part of an AAC configuration: two flags, an optional 14-bit
 * core coder delay and an extension flag, copying each field into an optional BufferBuilder. A
 * zero channel configuration or a set extension flag 3 is rejected with ParserException.
 */
package com.motorola.dtv.isdbt.pes.audio;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.parsers.bitstream.BufferBuilder;
import com.motorola.dtv.util.Logger;

public class GASpecificConfig {

    private final boolean mFrameLenghtFlag;
    private final boolean mDependsOnCoreCoder;
    private int mCoreCoderDelay;
    private final boolean mExtensionFlag;
    private boolean mExtensionFlag3;


    public GASpecificConfig(int channelCfg, BitStream stream, BufferBuilder bufferBuilder)
            throws BitStreamException, ParserException {
        // Fields are appended in the exact order they are read, so the caller's BufferBuilder
        // holds a bit-for-bit copy of this part of the config.
        mFrameLenghtFlag = stream.getBoolean();
        if( bufferBuilder != null ){
            bufferBuilder.append(mFrameLenghtFlag);
        }

        mDependsOnCoreCoder = stream.getBoolean();
        if( bufferBuilder != null ){
            bufferBuilder.append(mDependsOnCoreCoder);
        }

        if (mDependsOnCoreCoder) {
            mCoreCoderDelay = stream.getBits(14);
            if( bufferBuilder != null ){
                bufferBuilder.append(mCoreCoderDelay,14);
            }
        }

        mExtensionFlag = stream.getBoolean();
        if( bufferBuilder != null ){
            bufferBuilder.append(mExtensionFlag);
        }
        // This check comes after the extension flag is read, so the stream and bufferBuilder have
        // already advanced when a zero channel configuration is rejected.
        if (channelCfg == 0) {
            throw new ParserException();
        }

        if (mExtensionFlag == true) {
            mExtensionFlag3 = stream.getBoolean();
            if( bufferBuilder != null ){
                bufferBuilder.append(mExtensionFlag3);
            }
            if (mExtensionFlag3 == true) {
                throw new ParserException();
            }
        }

    }


    /**
     * Logs the delay and extension flag 3 only when they were read.
     */
    public void print( String tag, int tabs ) {
        Logger.p( tag, tabs, "Frame Lenght Flag", mFrameLenghtFlag );
        Logger.p( tag, tabs, "Depends On Core Coder", mDependsOnCoreCoder );
        if( mDependsOnCoreCoder ) {
            Logger.p( tag, tabs, "Core Coder Delay", mCoreCoderDelay );
        }
        Logger.p( tag, tabs, "Extension Flag", mExtensionFlag );
        if( mExtensionFlag ) {
            Logger.p( tag, tabs, "Extension Flag 3", mExtensionFlag3 );
        }
    }

}
