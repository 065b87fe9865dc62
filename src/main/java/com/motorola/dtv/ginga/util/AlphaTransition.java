package com.motorola.dtv.ginga.util;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

/**
 * Transition Classe
 */
public class AlphaTransition extends AlphaAnimation {

    private ObjectAnimator anim;
    private float          startProgress;
    private float          endProgress;
    
    /** 
     ** Creates the transition with its start and end alpha values.
     */
    public AlphaTransition(float startOffset, float endOffset) {
        super(startOffset, endOffset);
        this.startProgress = startOffset;
        this.endProgress = endOffset;
    }

    
    /** 
     ** Method which starts to animate the view.
     */
    public void startAnimation(View frameView, float duration){
        // The animator sets the view's own alpha property from the start value to the end value
        // given to the constructor.
        anim = ObjectAnimator.ofFloat(frameView, "alpha", this.startProgress, this.endProgress);
        // Duration is given in seconds and rounded to milliseconds, e.g. 1.5 becomes 1500 and
        // 0.0004 becomes 0.
        anim.setDuration(Math.round(duration*1000));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }
    
    /**
     * Method which pauses the view animation.
     */
    public void pauseAnimation(){
        // Call startAnimation first, because anim is only assigned there.
        anim.pause();
    }
    
    /** 
     ** Method to resume the view animation.
     */
    public void resumeAnimation(){
        anim.resume();
    }
}
