/*
 * Immutable holder of the SPS and PPS byte arrays and the frame size. The arrays are cloned on
 * entry and on each read, so neither the caller's array nor a returned copy can alter the stored
 * bytes. getSps and getPps are package-private, while the width and height getters are public.
 */
package com.motorola.dtv.dtvexternal.decoder;

import com.motorola.dtv.dtvexternal.util.Logger;

public class VideoConfig
{
    private static final String TAG = VideoConfig.class.getSimpleName();

    public VideoConfig(byte[] sps, byte[] pps, int width, int height)
    {
        // Copied here and on every read, as in AudioConfig; a missing SPS or PPS stays null.
        mSps = sps != null ? sps.clone() : null;
        mPps = pps != null ? pps.clone() : null;
        mWidth = width;
        mHeight = height;
        Logger.d(TAG, "Width: " + mWidth + "  Height: " + mHeight);
    }

    byte[] getSps()
    {
        return mSps != null ? mSps.clone() : null;
    }

    byte[] getPps()
    {
        return mPps != null ? mPps.clone() : null;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    private final byte[] mSps;
    private final byte[] mPps;
    private final int mWidth;
    private final int mHeight;
}
