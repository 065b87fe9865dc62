/*
 * Scales a view between two X and two Y factors with a property animator that can be paused and
 * resumed. The factors also go to the ScaleAnimation superclass, but the animator drives only the
 * view's scaleX and scaleY. Call startScaleAnimation before pause or resume, since both use the
 * animator it creates.
 */
package com.motorola.dtv.ginga.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.ScaleAnimation;

public class ScaleTransition extends ScaleAnimation {

    private ObjectAnimator animator;
    private float          fromX;
    private float          toX;
    private float          fromY;
    private float          toY;
    
    /** 
     ** Creates the transition with its start and end scales and pivot.
     */
    public ScaleTransition(float fromX, float toX, float fromY, float toY, 
                           int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        this.fromX = fromX;
        this.toX   = toX;
        this.fromY = fromY;
        this.toY   = toY;
    }

    
    /** 
     ** Method which starts to animate the view.
     */
    public void startScaleAnimation(View frameView, float duration){
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, this.fromX, this.toX);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, this.fromY, this.toY);
        // The pivot arguments go only to the superclass, so this animator scales about the view's
        // own pivot.
        animator = ObjectAnimator.ofPropertyValuesHolder(frameView, pvhY, pvhX);
        // Duration is given in seconds and rounded to milliseconds, so 1.5 gives 1500.
        animator.setDuration(Math.round(duration*1000));
        animator.start();
    }
    
    /**
     * Method which pauses the animation.
     */
    public void pauseScaleAnimation(){
        animator.pause();
    }
    
    /** 
     ** Method to resume the scale animation.
     */
    public void resumeScaleAnimation(){
        animator.resume();
    }
}
