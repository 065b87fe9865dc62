/*
 * Shows and auto-hides two gesture slider panels, a right one for volume and a left one for
 * brightness. Callers show a panel with showSeekControl, push values through updateSeekBarValue,
 * or take the bar itself from getSeekBar. Each show or update removes and reposts one shared
 * delayed runnable on mHandler. When that runnable fires, it posts fade-outs on both panels, and
 * each fade's end listener hides its panel and restores alpha. mRightFade and mLeftFade keep those
 * fades so that a later show can cancel them before fading in.
 */
package com.motorola.dtv.activity.player.gesture

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatSeekBar
import com.motorola.dtv.R
import com.motorola.dtv.util.Logger
import java.util.concurrent.TimeUnit

class VerticalSeekBarHandler(
    val context: Context,
    private val rightView: View,
    private val leftView: View
) {
    companion object {
        private val TAG = Logger.getTag()
        /**
         * Milliseconds of idle time before the fade-out runnable fires, since it is passed to
         * postDelayed.
         */
        private const val FADE_OUT_TIME = 4000
    }

    /**
     * Both panels use the same seek_bar id, so each lookup is scoped to its own panel view.
     */
    private val rightSeekBar =
        rightView.findViewById<AppCompatSeekBar>(R.id.seek_bar)

    private val leftSeekBar =
        leftView.findViewById<AppCompatSeekBar>(R.id.seek_bar)

    /**
     * Created on first use and bound to the looper of the thread that first touches it.
     */
    private val mHandler by lazy { Handler() }

    /**
     * The single pending fade-out task shared by both panels, kept so it can be removed by
     * instance.
     */
    private var mFadeOutRunnable: Runnable? = null

    // Running fade-outs; a show cancels them so their end does not hide the panel again.
    private var mRightFade: Animator? = null
    private var mLeftFade: Animator? = null

    fun showSeekControl(isVolume: Boolean) {
        // Drops any pending fade-out so a panel being shown is not hidden mid-gesture.
        removeFadeOutTime()
        if (isVolume) {
            rightView.findViewById<ImageView>(R.id.icon)
                .setImageDrawable(rightView.context.getDrawable(R.drawable.ic_audio_gesture))
            rightView.findViewById<ImageView>(R.id.icon)
                .setContentDescription(rightView.context.getString(R.string.gesture_slider_icon_description_volume))

            // A zero delay still queues the block on the view's message queue, so it runs after
            // this method returns and after setFadeoutTime has rescheduled.
            val drawWdgtActivityClDelay = TimeUnit.MILLISECONDS.toMillis(0)
            rightView.postDelayed({
                // Animator.cancel calls onAnimationEnd, so the listeners are removed first;
                // otherwise the old fade would hide the panel just shown.
                mRightFade?.run { removeAllListeners(); cancel() }
                val set = AnimatorInflater.loadAnimator(
                    rightView.context,
                    R.animator.gesture_fab_in
                ) as AnimatorSet
                set.setTarget(rightView)
                set.start()
                rightView.setVisibility(View.VISIBLE)
            }, drawWdgtActivityClDelay)
        } else {
            leftView.findViewById<ImageView>(R.id.icon)
                .setImageDrawable(leftView.context.getDrawable(R.drawable.ic_brightness_gesture))
            leftView.findViewById<ImageView>(R.id.icon)
                .setContentDescription(leftView.context.getString(R.string.gesture_slider_icon_description_brightness))

            val drawWdgtActivityClDelay = TimeUnit.MILLISECONDS.toMillis(0)
            leftView.postDelayed({
                mLeftFade?.run { removeAllListeners(); cancel() }
                val set = AnimatorInflater.loadAnimator(
                    leftView.context,
                    R.animator.gesture_fab_in
                ) as AnimatorSet
                set.setTarget(leftView)
                set.start()
                leftView.setVisibility(View.VISIBLE)
            }, drawWdgtActivityClDelay)
        }
        // Restarts the countdown, so the panel stays up for 4000 ms after the latest show.
        setFadeoutTime()
    }

    /**
     * Each value change restarts the countdown, which keeps a panel visible while the user keeps
     * dragging.
     */
    fun updateSeekBarValue(isVolume: Boolean, value: Int) {
        Logger.d(TAG) { "updateSeekBarValue: $isVolume, $value" }
        if (isVolume) {
            removeFadeOutTime()
            rightSeekBar.progress = value
            setFadeoutTime()
        } else {
            removeFadeOutTime()
            leftSeekBar.progress = value
            setFadeoutTime()
        }
    }

    fun getSeekBar(
        isVolume: Boolean
    ): AppCompatSeekBar {
        if (isVolume) {
            return rightSeekBar
        } else {
            return leftSeekBar
        }
    }

    /**
     * Hides both panels at once and drops the pending fade-out task.
     */
    fun stopUiControl() {
        rightView.visibility = View.INVISIBLE
        leftView.visibility = View.INVISIBLE
        if (mFadeOutRunnable != null) {
            mHandler.removeCallbacks(mFadeOutRunnable!!)
        }
    }

    private fun setFadeoutTime() {
        removeFadeOutTime()
        // The runnable fires 4000 ms after the last show or update, then posts each fade another
        // 500 ms later, so fading starts at 4.5 s.
        mFadeOutRunnable = Runnable {
            val drawWdgtActivityClDelay = TimeUnit.MILLISECONDS.toMillis(500)
            rightView.postDelayed({
                val set = AnimatorInflater.loadAnimator(
                    context,
                    android.R.animator.fade_out
                )
                set.setTarget(rightView)
                set.addListener(object : AnimatorListenerAdapter() {
                    // Alpha is reset after hiding so the panel is not left transparent when it is
                    // next made visible.
                    override fun onAnimationEnd(animation: Animator) {
                        rightView.setVisibility(View.INVISIBLE)
                        rightView.alpha = 1f
                    }
                })
                // Stored so that showSeekControl can cancel this fade.
                mRightFade = set
                set.start()
            }, drawWdgtActivityClDelay)

            leftView.postDelayed({
                val set = AnimatorInflater.loadAnimator(
                    context,
                    android.R.animator.fade_out
                )
                set.setTarget(leftView)
                set.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        leftView.setVisibility(View.INVISIBLE)
                        leftView.alpha = 1f
                    }
                })
                mLeftFade = set
                set.start()
            }, drawWdgtActivityClDelay)
        }

        // The field was assigned just above, so the non-null assertion holds here.
        mHandler.postDelayed(
            mFadeOutRunnable!!,
            FADE_OUT_TIME.toLong()
        )
    }

    private fun removeFadeOutTime() {
        // Only removes queued posts of this instance; the field itself is kept.
        if (mFadeOutRunnable != null) {
            mHandler.removeCallbacks(mFadeOutRunnable!!)
        }
    }
}
