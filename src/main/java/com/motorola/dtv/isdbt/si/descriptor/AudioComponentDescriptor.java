/*
 * Decodes an audio component descriptor from fixed bit fields, one or two 3-character language
 * codes and a trailing text. Getters expose the component tag, the first language code and the
 * text. The multilingual flag decides whether a second language code is read, which shortens the
 * text and also controls whether print logs that code.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class AudioComponentDescriptor extends Descriptor {
    public static final int TAG_VALUE = 0xC4;

    private final int mReserved01;
    private final int mStreamContent;
    private final int mComponentType;
    private final int mComponentTag;
    private final int mStreamType;
    private final int mSimulcastGroupTag;
    private final boolean hasESMultiLingual;
    private final boolean hasMainComponent;
    private final int mQualityIndicator;
    private final int mSamplingRate;
    private final int mReserved02;
    private final String mLanguageCode;
    /**
     * Not final because it is assigned only when the multilingual flag is set, and it stays null
     * otherwise.
     */
    private String mLanguageCode2;
    private final String mText;

    public AudioComponentDescriptor (int tag, int length, BitStream bitStream)
        throws BitStreamException
    {
        super(tag, length);

        mReserved01 = bitStream.getBits(4);
        mStreamContent = bitStream.getBits(4);
        mComponentType = bitStream.getBits(8);
        mComponentTag = bitStream.getBits(8);
        mStreamType = bitStream.getBits(8);
        mSimulcastGroupTag = bitStream.getBits(8);
        // The multilingual and main-component flags, quality indicator, sampling rate and reserved
        // bit together fill one byte (1+1+2+3+1 bits).
        hasESMultiLingual = bitStream.getBoolean();
        hasMainComponent = bitStream.getBoolean();
        mQualityIndicator = bitStream.getBits(2);
        mSamplingRate = bitStream.getBits(3);
        mReserved02 = bitStream.getBits(1);
        mLanguageCode = bitStream.getString(3);

        // Subtracts the six one-byte groups read above and the 3-byte language code. Example:
        // length 15 gives 6 text bytes, or 3 when a second language code follows.
        int textLength = length - 1 - 1 - 1 - 1 - 1 - 1 - 3;
        if (hasESMultiLingual)
        {
            mLanguageCode2 = bitStream.getString(3);
            textLength = textLength - 3;
        }

        // The text is read only after the optional second language code, because both come from
        // the stream in order.
        mText = bitStream.getString(textLength);
    }

    public int getComponentTag()
    {
        return mComponentTag;
    }

    public String getLanguageCode()
    {
        return mLanguageCode;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Reserved", mReserved01);
        Logger.p(prefix, indentLevel, "Stream Content", mStreamContent);
        Logger.p(prefix, indentLevel, "Component Type", mComponentType);
        Logger.p(prefix, indentLevel, "Component Tag", mComponentTag);
        Logger.p(prefix, indentLevel, "Stream Type", mStreamType);
        Logger.p(prefix, indentLevel, "Simulcast Group Tag", mSimulcastGroupTag);
        Logger.p(prefix, indentLevel, "has ES MultiLingual", hasESMultiLingual);
        Logger.p(prefix, indentLevel, "has Main Component", hasMainComponent);
        Logger.p(prefix, indentLevel, "Quality Indicator", mQualityIndicator);
        Logger.p(prefix, indentLevel, "Sampling Rate", mSamplingRate);
        Logger.p(prefix, indentLevel, "Reserved", mReserved02);
        Logger.p(prefix, indentLevel, "Language Code", mLanguageCode);
        if (hasESMultiLingual)
        {
            Logger.p(prefix, indentLevel, "Language Code", mLanguageCode2);
        }
        Logger.p(prefix, indentLevel, "Text", mText);
    }
}
