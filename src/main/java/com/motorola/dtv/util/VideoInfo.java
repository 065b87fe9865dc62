/*
 * Mutable holder for decoded frame width, height and frame rate; fps stays 0 when the rate is
 * unknown.
 */
package com.motorola.dtv.util;

public class VideoInfo {

    public int width;
    public int height;
    public float fps;

}
