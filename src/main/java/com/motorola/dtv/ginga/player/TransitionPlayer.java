/*
 * Starts, pauses and resumes view animations for NCL transitions through one shared instance.
 * startTransitionIn and startTransitionOut read a transition's type, progress bounds, duration and
 * subtype, fill in missing bounds, and pick a fade or a bar wipe. Other types do nothing. The
 * helpers build an AlphaTransition or ScaleTransition, start it on the given view and keep it in a
 * field. As a result, pauseTransition and resumeTransition act only on the most recently built one
 * of each kind, whichever view it runs on.
 */
package com.motorola.dtv.ginga.player;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.motorola.dtv.ginga.model.NCLTransition;
import com.motorola.dtv.ginga.util.AlphaTransition;
import com.motorola.dtv.ginga.util.ScaleTransition;

public class TransitionPlayer {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the two transition fields below.
     */
    private static TransitionPlayer instance = new TransitionPlayer();
    /**
     * Latest bar wipe built by startBarWipe; null until the first one.
     */
    private ScaleTransition scaleTransition;
    /**
     * Latest fade built by fadeIn or fadeOut; null until the first one.
     */
    private AlphaTransition alphaTransition;

    private TransitionPlayer() {
    }

    public static TransitionPlayer getInstance() {
        return instance;
    }

    public void startTransitionIn(NCLTransition nclTransition, View view) {

        // A transition matches at most one of the two type checks.
        if (nclTransition.getType().equals("fade")) {
            // A progress of 0 counts as unset. When either bound is 0, a missing end becomes 1,
            // and when both are 0 a 0-to-1 run is started.
            if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() != 0) {
                fadeIn(view, nclTransition.getStartProgress(), nclTransition.getEndProgress(),
                        nclTransition.getDur(), nclTransition.getSubtype());
            } else {
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() != 0) {
                    fadeIn(view, 0, nclTransition.getEndProgress(), nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() == 0) {
                    fadeIn(view, nclTransition.getStartProgress(), 1, nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() == 0) {
                    fadeIn(view, 0, 1, nclTransition.getDur(), nclTransition.getSubtype());
                }
            }
        }
        if (nclTransition.getType().equals("barWipe")) {
            if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() != 0) {
                startBarWipe(view, nclTransition.getStartProgress(), nclTransition.getEndProgress(),
                        nclTransition.getDur(), nclTransition.getSubtype());
            } else {
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() != 0) {
                    startBarWipe(view, 0, nclTransition.getEndProgress(), nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() == 0) {
                    startBarWipe(view, nclTransition.getStartProgress(), 1, nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() == 0) {
                    startBarWipe(view, 0, 1, nclTransition.getDur(), nclTransition.getSubtype());
                }
            }
        }
    }

    /**
     * Mirrors startTransitionIn, except that fades go through fadeOut. For example, start 0.4 with
     * end 0 runs fadeOut from 0.4 to 1, and both bounds at 0 run it from 0 to 1.
     */
    public void startTransitionOut(NCLTransition nclTransition, View view) {

        if (nclTransition.getType().equals("fade")) {
            // The four conditions cover each pairing of zero and non-zero bounds once, so at most
            // one animation starts per call.
            if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() != 0) {
                fadeOut(view, nclTransition.getStartProgress(), nclTransition.getEndProgress(),
                        nclTransition.getDur(), nclTransition.getSubtype());
            } else {
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() != 0) {
                    fadeOut(view, 0, nclTransition.getEndProgress(), nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() == 0) {
                    fadeOut(view, nclTransition.getStartProgress(), 1, nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() == 0) {
                    fadeOut(view, 0, 1, nclTransition.getDur(), nclTransition.getSubtype());
                }
            }
        }
        // Bar wipes use the same helper for both directions.
        if (nclTransition.getType().equals("barWipe")) {
            if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() != 0) {
                startBarWipe(view, nclTransition.getStartProgress(), nclTransition.getEndProgress(),
                        nclTransition.getDur(), nclTransition.getSubtype());
            } else {
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() != 0) {
                    startBarWipe(view, 0, nclTransition.getEndProgress(), nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() != 0 && nclTransition.getEndProgress() == 0) {
                    startBarWipe(view, nclTransition.getStartProgress(), 1, nclTransition.getDur(),
                            nclTransition.getSubtype());
                }
                if (nclTransition.getStartProgress() == 0 && nclTransition.getEndProgress() == 0) {
                    startBarWipe(view, 0, 1, nclTransition.getDur(), nclTransition.getSubtype());
                }
            }
        }
    }

    /**
     * Only a missing or empty subtype, or one of the three listed names, starts an animation, and
     * the view is made visible right after the alpha animation starts. Any other subtype leaves
     * both the view and alphaTransition unchanged.
     */
    private void fadeIn(View view, float startProgress, float endProgress, float duration,
                        String subtype) {

        if ((subtype == null) || (subtype.equals(""))
                || (subtype.equals("fadeToColor"))
                || (subtype.equals("fadeFromColor"))
                || (subtype.equals("crossfade"))) {
            alphaTransition = new AlphaTransition(startProgress, endProgress);
            alphaTransition.startAnimation(view, duration);
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same subtype filter as fadeIn; the view is set INVISIBLE straight after the animation
     * starts.
     */
    private void fadeOut(View view, float startProgress, float endProgress, float duration,
                         String subtype) {
        if ((subtype == null) || (subtype.equals(""))
                || (subtype.equals("fadeToColor"))
                || (subtype.equals("fadeFromColor"))
                || (subtype.equals("crossfade"))) {
            alphaTransition = new AlphaTransition(startProgress, endProgress);
            alphaTransition.startAnimation(view, duration);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing or empty subtype builds the same transition as leftToRight. leftToRight passes the
     * progress bounds as the first pair of ScaleTransition arguments, with the second pair fixed
     * at 1; topToBottom swaps which pair carries them. The last four arguments are the same in
     * every case.
     */
    private void startBarWipe(View view, float startProgress, float endProgress, float duration,
                              String subtype) {

        if ((subtype != null) && !(subtype.equals(""))) {
            if (subtype.equals("leftToRight")) {
                scaleTransition = new ScaleTransition(startProgress, endProgress, 1, 1, 0,
                        1.0f, 0, 0.5f);
            }
            if (subtype.equals("topToBottom")) {
                scaleTransition = new ScaleTransition(1, 1, startProgress, endProgress, 0,
                        1.0f, 0, 0.5f);
            }
        } else {
            scaleTransition = new ScaleTransition(startProgress, endProgress, 1, 1, 0,
                    1.0f, 0, 0.5f);
        }

        // Null only until some bar wipe with a missing, empty, leftToRight or topToBottom subtype
        // has been built.
        if (scaleTransition != null) {
            scaleTransition.startScaleAnimation(view, duration);
            scaleTransition.setFillAfter(true);
            scaleTransition.setInterpolator(new DecelerateInterpolator());
        }

    }

    /**
     * Clears whatever animation the view has; the stored transitions remain, so pause and resume
     * still reach them.
     */
    public void stopTransitions(View view) {

        view.clearAnimation();
    }

    /**
     * Each field is checked separately, since either may never have been set.
     */
    public void pauseTransition() {
        if (alphaTransition != null) {
            alphaTransition.pauseAnimation();
        }
        if (scaleTransition != null) {
            scaleTransition.pauseScaleAnimation();
        }
    }

    public void resumeTransition() {
        if (alphaTransition != null) {
            alphaTransition.resumeAnimation();
        }
        if (scaleTransition != null) {
            scaleTransition.resumeScaleAnimation();
        }
    }

}
