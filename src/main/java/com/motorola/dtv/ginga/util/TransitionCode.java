package com.motorola.dtv.ginga.util;

/**
 * Default transition values.
 */
public class TransitionCode {
    /**
     * Used when a transition is not expected.
     */
    public static final int   EMPTYTRANSITION         = 0;
    
    /**
     * The scale to return to the original dimension.
     */
    public static final float COORD_SCALE_DEFAULT     = 1.0f;
    
    /**
     * The scale to start the transition on medium zoom.
     */
    public static final float HALF_SCALE_DEFAULT      = 0.5f;
    
    /**
     * The scale to begin to zoom.
     */
    public static final float FROM_SCALE              = 0.0f;
    
    /**
     * The scale to end to zoom.
     */
    public static final float TO_SCALE                = 1.0f;
    
    /**
     * The value for the initial transparency.
     */
    public static final int FOM_ALPHA_DEFAULT         = 0;
    
    /**
     * The value for the final transparency.
     */
    public static final int TO_ALPLHA_DEFAULT         = 1;
    
    /**
     * The value used as default for the amount de miliseconds. 
     */
    public static int MILISECOND_DEFAUTL       = 1000;
    
}
