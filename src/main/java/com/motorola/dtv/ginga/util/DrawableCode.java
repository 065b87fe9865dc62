package com.motorola.dtv.ginga.util;

/**
 * Default drawing values.
 */
public class DrawableCode {
    /**
     * The horizontal scale used to draw an element.
     */
    public static float SCALEWIDTH      = 1;
    
    /**
     * The vertical scale used to draw an element.
     */
    public static float SCALEHEIGHT     = 1;
    
    /**
     * The default level to draw an element.
     */
    public static int   LEVEDEFAULT     = 1000;
    
}
