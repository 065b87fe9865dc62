/*
 * Runs an on-screen tutorial that teaches the player's touch gestures one step at a time, using
 * Lottie animations, a step text, navigation dots and buttons that fade in after a delay. The step
 * shown is kept in currentState: updateState first hides and disconnects every shared control and
 * then sets up the new step, while onClick and onMuteChanged read currentState to pick the next
 * step. The mute steps advance only through onMuteChanged, which the host is expected to call when
 * the mute state changes. close stops all animations, resets to the first step, tells the
 * registered listener whether the user skipped, and records check-in metrics. onActivityCreated
 * must run before onClick or onMuteChanged, because currentState is lateinit.
 */
package com.motorola.dtv.activity.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.motorola.dtv.R
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.util.Logger
import com.motorola.dtv.view.NavigationDotsView

import java.util.concurrent.TimeUnit

/**
 * When secondPhaseOnly is true the flow is brightness, volume, finish, with two navigation dots.
 * Otherwise it is channel, brightness, volume, mute, unmute, finish.
 */
class GestureDiscoveryFragment(private val secondPhaseOnly: Boolean) : Fragment(), View.OnClickListener {
    /**
     * Read by onClick and onMuteChanged; calling either one before the first updateState throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentState: States
    /**
     * Holds only the most recent fade; each updateState cancels it before building a new one.
     */
    private var buttonAnimatorSet: AnimatorSet? = null
    private var gestureDiscoveryListener: GestureDiscoveryListener? = null
    /**
     * Elapsed-realtime start of the tutorial, used by close to compute how long a completed run
     * took.
     */
    private var discoveryInitialTime = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gesture_discovery, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (secondPhaseOnly) {
            // In second-phase mode the dots are brightness (0) and volume (1), so only two are
            // drawn.
            requireView().findViewById<NavigationDotsView>(R.id.navigation_dots).numberOfDots = 2
            updateState(States.BRIGHTNESS_STEP)
        } else {
            updateState(States.CHANNEL_STEP)
        }
        // resolveAttribute with resolveRefs true places the resolved color of the theme's
        // colorPrimary in data, which then tints the dots.
        val typedValue = TypedValue()
        context?.theme?.resolveAttribute(
            R.attr.colorPrimary,
            typedValue,
            true
        )
        requireView().findViewById<NavigationDotsView>(R.id.navigation_dots).setColorFilter(typedValue.data)
        // Taken after the first step is set up, so the measured time covers the whole visible
        // tutorial.
        discoveryInitialTime = SystemClock.elapsedRealtime()
    }

    /**
     * Stops and shows all three Lottie views, notifies the listener, and counts metrics only in
     * the full flow. Example: start at 10,000 ms elapsed and finish at 45,500 ms gives 35,500 ms
     * passed to addGestureTutorialTime; skipping adds one to the not-now count instead.
     */
    private fun close(skipped: Boolean) {
        val lottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
        lottieAnimationView?.run {
            cancelAnimation()
            repeatCount = 0
            invalidate()
            // This calls the fragment's updateState, not a view method. It puts currentState back
            // to CHANNEL_STEP and restarts the swipe step, including its fade and button
            // listeners.
            updateState(States.CHANNEL_STEP)
        }
        val horizontalLottieAnimationView: LottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
        horizontalLottieAnimationView.visibility = View.VISIBLE
        val lottieAnimationView1 = requireView().findViewById<LottieAnimationView>(R.id.brightness_animation_view)
        lottieAnimationView1?.run {
            cancelAnimation()
            repeatCount = 0
            invalidate()
        }
        val brightnessLottieAnimationView: LottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.brightness_animation_view)
        brightnessLottieAnimationView.visibility = View.VISIBLE
        val lottieAnimationView11 = requireView().findViewById<LottieAnimationView>(R.id.volume_animation_view)
        lottieAnimationView11?.run {
            cancelAnimation()
            repeatCount = 0
            invalidate()
        }
        val volumeLottieAnimationView: LottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.volume_animation_view)
        volumeLottieAnimationView.visibility = View.VISIBLE
        // Without a listener set through setGestureDiscoveryListener, nothing outside learns the
        // tutorial ended, but the metrics below are still recorded.
        gestureDiscoveryListener?.onGestureDiscoveryFinished(skipped)
        if (!secondPhaseOnly) {
            if (!skipped) {
                val timeSincePlay = SystemClock.elapsedRealtime() - discoveryInitialTime
                DTVCheckinHelper.addGestureTutorialFinished()
                DTVCheckinHelper.addGestureTutorialTime(timeSincePlay)
            } else {
                DTVCheckinHelper.addGestureNotNowCount()
            }
        }
    }

    /**
     * Every call starts from the same base: all three buttons and the dots at alpha 0 with no
     * click listener, and the previous fade cancelled. The branch then shows only what its step
     * needs, and currentState is written last. Steps that never fade the dots and
     * positive/negative buttons back in (UNMUTE, UNMUTE_TRANSITION, FINISH) leave them hidden.
     */
    internal fun updateState(newState: States) {
        Logger.d(TAG) { "Updating gesture state to $newState:" }
        val positiveButton = requireView().findViewById<Button>(R.id.positive_button)
        positiveButton?.run {
            alpha = 0.0f
            // A button at alpha 0 can still receive touches, so removing its listener keeps hidden
            // buttons from acting until the fade reconnects them.
            setOnClickListener(null)
        }
        val negativeButton = requireView().findViewById<Button>(R.id.negative_button)
        negativeButton?.run {
            alpha = 0.0f
            setOnClickListener(null)
        }
        val finishButton = requireView().findViewById<Button>(R.id.finish_button)
        finishButton?.run {
            alpha = 0.0f
            setOnClickListener(null)
        }
        val navigationDotsView = requireView().findViewById<NavigationDotsView>(R.id.navigation_dots)
        navigationDotsView?.alpha = 0.0f
        buttonAnimatorSet?.apply {
            cancel()
        }
        when (newState) {
            States.CHANNEL_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    text = getString(R.string.gd_swipe_step)
                }
                // Dot indices in the full flow are channel 0, brightness 1, volume 2, mute 3.
                navigationDotsView?.selectItem(0)
                positiveButton?.run {
                    text = getString(R.string.gd_next_bt)
                }
                negativeButton?.run {
                    text = getString(R.string.gd_not_now_bt)
                }
                val horizontalLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
                horizontalLottieAnimationView?.run {
                    contentDescription = getString(R.string.talkback_swipe_gesture)
                    setAnimation(R.raw.swipe)
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
                // The dots and both buttons fade from 0 to 1 over 500 ms after a 2,000 ms delay.
                // Clicks are wired only in onAnimationEnd, so the buttons respond about 2.5 s
                // after the step appears.
                buttonAnimatorSet = createFadeAnimator(0.0f, 1.0f, FADE_IN_DURATION, navigationDotsView, positiveButton, negativeButton)
                buttonAnimatorSet?.run {
                    startDelay = FADE_IN_DELAY
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            positiveButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                            negativeButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                        }
                    })
                    start()
                }
            }
            // Reuses the horizontal animation view for the double-tap animation and hides the
            // volume one. Here "got it" closes as completed and "back" returns to the channel step
            // (see onClick).
            States.MUTE_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    text = getString(R.string.gd_mute_step)
                }
                navigationDotsView?.selectItem(3)
                positiveButton?.run {
                    text = getString(R.string.gd_got_it_bt)
                }
                negativeButton?.run {
                    text = getString(R.string.gd_back_bt)
                }
                val volumeLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.volume_animation_view)
                volumeLottieAnimationView?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                    visibility = View.GONE
                }
                val horizontalLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
                horizontalLottieAnimationView?.run {
                    visibility = View.VISIBLE
                    contentDescription = getString(R.string.talkback_mute_gesture)
                    setAnimation(R.raw.double_tap)
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
                buttonAnimatorSet = createFadeAnimator(0.0f, 1.0f, FADE_IN_DURATION, navigationDotsView, positiveButton, negativeButton)
                buttonAnimatorSet?.run {
                    startDelay = FADE_IN_DELAY
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            positiveButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                            negativeButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                        }
                    })
                    start()
                }
            }
            // Reached only through onMuteChanged(true). The buttons stay hidden, so the user can
            // move on only by unmuting, which calls onMuteChanged(false).
            States.UNMUTE_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    text = getString(R.string.gd_unmute_step)
                }
                val horizontalLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
                horizontalLottieAnimationView?.run {
                    cancelAnimation()
                    visibility = View.GONE
                }
                val imageView = requireView().findViewById<ImageView>(R.id.image)
                imageView.run {
                    contentDescription = getString(R.string.talkback_unmute_gesture)
                    setImageResource(R.drawable.ic_volume_off)
                    visibility = View.VISIBLE
                }
            }
            // Shows the volume-up icon with the text hidden, then fades the icon out over 800 ms
            // after a 2,000 ms delay. When that ends, it moves on to FINISH_STEP on its own.
            States.UNMUTE_TRANSITION_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.visibility = View.INVISIBLE
                val imageView = requireView().findViewById<ImageView>(R.id.image)
                imageView.run {
                    contentDescription = getString(R.string.talkback_unmute_gesture)
                    setImageResource(R.drawable.ic_volume_up)
                    visibility = View.VISIBLE
                }
                buttonAnimatorSet = createFadeAnimator(1.0f, 0.0f, FADE_OUT_DURATION, imageView)
                buttonAnimatorSet?.run {
                    startDelay = FADE_IN_DELAY
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            // Clears the listeners so this set cannot trigger FINISH_STEP a second
                            // time.
                            removeAllListeners()
                            // The fade can end after the fragment's view is destroyed. updateState
                            // calls requireView, which would then throw, so the step change is
                            // dropped.
                            if (this@GestureDiscoveryFragment.view == null) return
                            updateState(States.FINISH_STEP)
                        }
                    })
                    start()
                }
            }
            // Stops and hides every animation and the icon, and shows the title and the finish
            // text. Only the finish button fades in; in this state any click closes as completed.
            States.FINISH_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    visibility = View.VISIBLE
                    text = getString(R.string.gd_finish_step)
                }
                val horizontalLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
                horizontalLottieAnimationView?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                }
                val lottieAnimationView1 = requireView().findViewById<LottieAnimationView>(R.id.brightness_animation_view)
                lottieAnimationView1?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                    visibility = View.GONE
                }
                val lottieAnimationView2 = requireView().findViewById<LottieAnimationView>(R.id.volume_animation_view)
                lottieAnimationView2?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                    visibility = View.GONE
                }
                val titleTextView = requireView().findViewById<TextView>(R.id.title_text)
                titleTextView?.visibility = View.VISIBLE
                horizontalLottieAnimationView?.visibility = View.GONE
                val imageView = requireView().findViewById<ImageView>(R.id.image)
                imageView?.visibility = View.GONE
                finishButton?.run {
                    // Inside this run block, this is the finish button, so the finish button is
                    // the only view faded.
                    buttonAnimatorSet = createFadeAnimator(0.0f, 1.0f, FADE_IN_DURATION, this)
                    buttonAnimatorSet?.run {
                        startDelay = FADE_IN_DELAY
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animator: Animator) {
                                finishButton?.run {
                                    setOnClickListener(this@GestureDiscoveryFragment)
                                }
                            }
                        })
                        start()
                    }
                }
            }
            States.BRIGHTNESS_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    text = getString(R.string.gd_brightness_step)
                }
                // Brightness is the first dot in second-phase mode and the second in the full
                // flow.
                navigationDotsView?.selectItem(if (secondPhaseOnly) 0 else 1)
                positiveButton?.run {
                    text = getString(R.string.gd_next_bt)
                }
                negativeButton?.run {
                    text = getString(R.string.gd_not_now_bt)
                }
                val horizontalLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.horizontal_animation_view)
                horizontalLottieAnimationView?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                    visibility = View.GONE
                }
                // No setAnimation call here, so the brightness view plays whatever composition it
                // already holds.
                val lottieAnimationView3 = requireView().findViewById<LottieAnimationView>(R.id.brightness_animation_view)
                lottieAnimationView3?.run {
                    visibility = View.VISIBLE
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
                buttonAnimatorSet = createFadeAnimator(0.0f, 1.0f, FADE_IN_DURATION, navigationDotsView, positiveButton, negativeButton)
                buttonAnimatorSet?.run {
                    startDelay = FADE_IN_DELAY
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            positiveButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                            negativeButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                        }
                    })
                    start()
                }
            }
            States.VOLUME_STEP -> {
                val textView = requireView().findViewById<TextView>(R.id.text)
                textView?.run {
                    text = getString(R.string.gd_volume_step)
                }
                // Volume is dot 1 in second-phase mode and dot 2 in the full flow.
                navigationDotsView?.selectItem(if (secondPhaseOnly) 1 else 2)
                positiveButton?.run {
                    text = getString(R.string.gd_next_bt)
                }
                negativeButton?.run {
                    text = getString(R.string.gd_not_now_bt)
                }
                val lottieAnimationView3 = requireView().findViewById<LottieAnimationView>(R.id.brightness_animation_view)
                lottieAnimationView3?.run {
                    cancelAnimation()
                    repeatCount = 0
                    invalidate()
                    visibility = View.GONE
                }
                val volumeLottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.volume_animation_view)
                volumeLottieAnimationView?.run {
                    visibility = View.VISIBLE
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
                buttonAnimatorSet = createFadeAnimator(0.0f, 1.0f, FADE_IN_DURATION, navigationDotsView, positiveButton, negativeButton)
                buttonAnimatorSet?.run {
                    startDelay = FADE_IN_DELAY
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            positiveButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                            negativeButton?.run {
                                setOnClickListener(this@GestureDiscoveryFragment)
                            }
                        }
                    })
                    start()
                }
            }
        }
        // Written after the branch, so while UNMUTE_TRANSITION_STEP's fade is running,
        // currentState is already UNMUTE_TRANSITION_STEP and onMuteChanged ignores further
        // changes.
        currentState = newState
    }

    /**
     * Builds one ObjectAnimator per view on the alpha property and adds each with playTogether, so
     * all views fade in parallel with the same duration. The caller sets startDelay and starts the
     * set. With no views the returned set is empty.
     */
    private fun createFadeAnimator(startAlpha: Float, endAlpha: Float, duration: Long, vararg animatedItems: View): AnimatorSet {
        val animatorSet = AnimatorSet()
        for (item in animatedItems) {
            val objectAnimator = ObjectAnimator.ofFloat(item, "alpha", *floatArrayOf(startAlpha, endAlpha))
            objectAnimator?.run {
                this.duration = duration
            }
            animatorSet.playTogether(objectAnimator)
        }
        return animatorSet
    }

    fun setGestureDiscoveryListener(gestureDiscoveryListener: GestureDiscoveryListener) {
        this.gestureDiscoveryListener = gestureDiscoveryListener
    }

    /**
     * Acts only in MUTE_STEP and UNMUTE_STEP. Muting shows (or re-shows) the unmute prompt;
     * unmuting starts the transition to the finish step. Example: double-tap in MUTE_STEP leads to
     * muted=true and UNMUTE_STEP; a second double-tap leads to muted=false and
     * UNMUTE_TRANSITION_STEP, then FINISH_STEP about 2.8 s later.
     */
    fun onMuteChanged(muted: Boolean) {
        when (currentState) {
            // Unmuting while still in MUTE_STEP also jumps straight to the transition.
            States.MUTE_STEP, States.UNMUTE_STEP -> if (muted) updateState(States.UNMUTE_STEP) else updateState(States.UNMUTE_TRANSITION_STEP)
            else -> {}
        }
    }

    /**
     * Tells the buttons apart by comparing the clicked view with a fresh lookup of each button.
     * Positive advances channel→brightness→volume→mute; negative on those three steps closes as
     * skipped. States not listed ignore clicks, and listeners are only attached after a step's
     * fade ends.
     */
    override fun onClick(view: View) {
        when (currentState) {
            States.CHANNEL_STEP -> if (view == requireView().findViewById<Button>(R.id.positive_button)) {
                updateState(States.BRIGHTNESS_STEP)
            } else if (view == requireView().findViewById<Button>(R.id.negative_button)) {
                close(true)
            }
            States.BRIGHTNESS_STEP -> if (view == requireView().findViewById<Button>(R.id.positive_button)) {
                updateState(States.VOLUME_STEP)
            } else if (view == requireView().findViewById<Button>(R.id.negative_button)) {
                close(true)
            }
            States.VOLUME_STEP -> if (view == requireView().findViewById<Button>(R.id.positive_button)) {
                // Second-phase mode has no mute steps, so volume goes straight to the finish step.
                updateState(if (secondPhaseOnly) States.FINISH_STEP else States.MUTE_STEP)
            } else if (view == requireView().findViewById<Button>(R.id.negative_button)) {
                close(true)
            }
            States.MUTE_STEP -> if (view == requireView().findViewById<Button>(R.id.positive_button)) {
                close(false)
            } else if (view == requireView().findViewById<Button>(R.id.negative_button)) {
                updateState(States.CHANNEL_STEP)
            }
            // The finish button is the only one connected in this state, so any click here ends
            // the tutorial as completed.
            States.FINISH_STEP -> close(false)
            else -> {}
        }
    }

    /**
     * skipped is true when a not-now button closed the tutorial, and false after "got it" or
     * finish.
     */
    interface GestureDiscoveryListener {
        fun onGestureDiscoveryFinished(skipped: Boolean)
    }

    /**
     * Transitions are coded in onClick, onMuteChanged and the UNMUTE_TRANSITION_STEP fade, not
     * derived from this declaration order.
     */
    enum class States {
        CHANNEL_STEP,
        BRIGHTNESS_STEP,
        VOLUME_STEP,
        MUTE_STEP,
        UNMUTE_STEP,
        UNMUTE_TRANSITION_STEP,
        FINISH_STEP
    }

    companion object {
        @JvmField
        val GESTURE_DISCOVERY_FRAGMENT_TAG = GestureDiscoveryFragment::class.java.simpleName

        /**
         * 2,000 ms before each fade starts; with FADE_IN_DURATION, buttons become usable 2,500 ms
         * into a step.
         */
        private val FADE_IN_DELAY = TimeUnit.SECONDS.toMillis(2)
        private const val FADE_IN_DURATION = 500L
        /**
         * Used only for the unmute icon's fade-out.
         */
        private const val FADE_OUT_DURATION = 800L
        private val TAG = Logger.getTag()
    }
}
