/*
 * Mutable holder for a video's width and height.
 */
package com.motorola.dtv.util;

public class VideoResolution {
    public int width;
    public int height;
}
