/*
 * Turns raw touch events on the player into channel, volume, brightness, tap and double-tap
 * callbacks on a GestureDirectionListener. onTouchEvent is the single entry point. ACTION_DOWN
 * records the start point, ACTION_MOVE treats each step as vertical (volume on the right,
 * brightness on the left) or horizontal (a channel swipe), and ACTION_UP counts taps. The
 * gestureAction state carries that choice across the events of one touch, and a channel swipe sets
 * it to GESTURE_IGNORE so the rest of the touch is dropped. fireGestureEvent throttles every
 * gesture dispatch against one shared timestamp and drops them all unless setFullScreen(true) was
 * called.
 */
package com.motorola.dtv.activity.player.gesture

import android.content.Context
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import com.motorola.dtv.util.Logger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class GestureDetector(private val context: Context, private val directionListener: GestureDirectionListener) {

    /**
     * Receives the recognised gestures. A swipe toward larger x calls onPreviousChannel and a
     * swipe toward smaller x calls onNextChannel. Volume and brightness get the vertical pixel
     * step, which is positive when the finger moves down.
     */
    interface GestureDirectionListener {
        fun onNextChannel()
        fun onPreviousChannel()
        fun onVolumeChanged(step: Float)
        fun onBrightnessChanged(step: Float)
        fun onTap()
        fun onUnMute()
    }

    /**
     * Snapshot built by getDeviceConfig: xRange is the larger and yRange the smaller screen
     * dimension in pixels, whatever the orientation.
     */
    data class DeviceConfig(
        val metrics: DisplayMetrics,
        val xRange: Int,
        val yRange: Int,
        val orientation: Int
    )

    enum class GESTURES {
        RIGHT, LEFT,
        VOLUME, BRIGHTNESS
    }

    companion object {
        private val TAG = Logger.getTag()
        /**
         * States of gestureAction for the current touch. GESTURE_IGNORE is set after a channel
         * swipe; later moves then return false and the release counts no tap.
         */
        private const val GESTURE_NONE = 0
        private const val GESTURE_VOLUME = 1
        private const val GESTURE_BRIGHTNESS = 2
        private const val GESTURE_CHANNEL = 3
        private const val GESTURE_IGNORE = -1

        /**
         * Bounds in centimetres of horizontal travel: a swipe fires only once its distance falls
         * outside -2..2 cm.
         */
        private const val CHANNEL_GESTURE_SIZE_RIGHT = -2
        private const val CHANNEL_GESTURE_SIZE_LEFT = 2
        /**
         * Minimum gap in milliseconds since the last fired gesture of any kind before a channel,
         * volume or brightness event may fire.
         */
        private const val CHANNEL_EVENT_TIMEOUT = 1000L
        private const val VOLUME_EVENT_TIMEOUT = 80L
        private const val BRIGHTNESS_EVENT_TIMEOUT = 50L
    }
    /**
     * Last processed pointer position. -1 in both means no touch is in progress, so the next event
     * yields dx and dy of 0.
     */
    private var touchY = -1f

    private var touchX = -1f
    /**
     * Position at ACTION_DOWN, used for the right-edge exclusion of channel swipes and for the
     * touch-slop test for taps.
     */
    private var initTouchY = 0f
    private var initTouchX = 0f
    private var isFullscreen = false
    /**
     * elapsedRealtime of the last dispatched gesture, shared by all gesture types in
     * shouldDispatchGesture.
     */
    private var lastEventFired: Long = 0
    /**
     * Tap bookkeeping uses System.currentTimeMillis, unlike the throttle.
     */
    var lastTapTimeMs: Long = 0
    var touchDownMs: Long = 0
    var numberOfTaps = 0
    private var gestureAction = GESTURE_NONE

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Only vertical steps update the stored point, so during a horizontal drag dx grows from
        // the ACTION_DOWN position.
        val dx = if (touchX != -1f && touchY != -1f) (event.x - touchX) else 0f
        val dy = if (touchX != -1f && touchY != -1f) (event.y - touchY) else 0f
        // ratio > 2 means |dy| > 2|dx|. A dx of 0 with a nonzero dy gives Infinity (vertical), and
        // both 0 give NaN, which fails every comparison.
        val ratio = abs((dy / dx))
        // Horizontal movement converted from pixels to centimeters
        val leftMargin = ((dx / getDeviceConfig().metrics.xdpi) * 2.54f)
        val currentTime = System.currentTimeMillis()

        Logger.d(TAG) { "event.action: ${event.action}" }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownMs = currentTime
                initTouchY = event.y
                initTouchX = event.x
                touchY = initTouchY
                // Resetting here clears an IGNORE left by an earlier swipe, so each touch is
                // judged afresh.
                gestureAction = GESTURE_NONE
                touchX = event.x
            }
            MotionEvent.ACTION_UP -> {
                Logger.d(TAG) { "ACTION_UP: $gestureAction"  }
                val configuration = ViewConfiguration.get(context)
                val mTouchSlop = configuration.scaledTouchSlop
                // Clearing the stored point before the branches makes the next touch start with
                // zero deltas.
                touchX = -1f
                touchY = -1f
                when (gestureAction) {
                    GESTURE_CHANNEL -> {
                        doChannelChangeActions(leftMargin)
                        return true
                    }
                    GESTURE_VOLUME, GESTURE_BRIGHTNESS -> {
                        doVolumeOrBrightnessActions(dy)
                        return true
                    }
                    else -> {
                        // A press held longer than the double-tap timeout restarts tap counting.
                        if (currentTime - touchDownMs > ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        }
                        if (gestureAction != GESTURE_IGNORE) {
                            // Only a release within touch slop of the down point counts as a tap;
                            // otherwise the count stays as it was.
                            if (
                                (abs(event.x - initTouchX) < mTouchSlop
                                        && abs(event.y - initTouchY) < mTouchSlop)
                            ) {
                                // Example: the first release sets the count to 1 and calls onTap.
                                // A second release within the double-tap timeout gives 2 and calls
                                // onUnMute. A third gives 3, which calls nothing.
                                if (numberOfTaps > 0 && currentTime - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()) {
                                    numberOfTaps++
                                } else {
                                    numberOfTaps = 1
                                }
                            }
                            lastTapTimeMs = currentTime
                            Logger.d(TAG) { "numberOfTaps: $numberOfTaps"  }
                            when(numberOfTaps) {
                                1 -> { directionListener.onTap() }
                                2 -> { directionListener.onUnMute()}
                            }
                        }
                    }
                }
                gestureAction = GESTURE_NONE
            }
            MotionEvent.ACTION_MOVE -> {
                when (gestureAction) {
                    GESTURE_IGNORE -> return false
                    else -> {
                        // Vertical-dominant steps change volume or brightness unless a channel
                        // swipe is under way. The stored point advances, so dy is the step since
                        // the previous move.
                        if (gestureAction != GESTURE_CHANNEL && ratio > 2) {
                            touchY = event.y.also {
                                touchX = event.x
                            }
                            doVolumeOrBrightnessActions(dy)
                        } else if (initTouchX < getDeviceConfig().metrics.widthPixels * .95) {
                            doChannelChangeActions(leftMargin)
                        }
                    }
                }
            }
        }
        return false
    }

    private fun doVolumeOrBrightnessActions(dy: Float) {
        // Right of 4/7 of the width is volume, left of 3/7 is brightness, and the middle band does
        // nothing. On a 1080 px width that is x above 617 and x below 463.
        val rightEdge = touchX.toInt() > (getDeviceConfig().metrics.widthPixels * 4f) / 7f
        val leftEdge = !rightEdge && touchX.toInt() < (getDeviceConfig().metrics.widthPixels * 3f) / 7f
        Logger.d(TAG) { "doVolumeOrBrightnessActions: $rightEdge , $leftEdge, $dy"  }
        if (!leftEdge && !rightEdge || touchX.toInt() < 0) return

        if (rightEdge) {
            Logger.d(TAG) { "Volume: $dy" }

            // gestureAction is set even if the throttle then drops the event.
            gestureAction = GESTURE_VOLUME
            fireGestureEvent(GESTURES.VOLUME, dy);
        } else {
            Logger.d(TAG) { "Brightness: $dy" }

            gestureAction = GESTURE_BRIGHTNESS
            fireGestureEvent(GESTURES.BRIGHTNESS, dy);
        }
    }

    private fun doChannelChangeActions(curSize: Float) {
        Logger.d(TAG) { "doChannelChangeActions: $curSize"  }
        // The band check returns first, so the later tests reduce to above 2 and below -2. Example
        // with xdpi 400: dx of 1000 px is 6.35 cm, which gives RIGHT (onPreviousChannel), and
        // -1000 px gives LEFT (onNextChannel).
        if (curSize >= CHANNEL_GESTURE_SIZE_RIGHT && curSize <= CHANNEL_GESTURE_SIZE_LEFT || gestureAction == GESTURE_IGNORE) return

        gestureAction = GESTURE_CHANNEL
        // Swipe left -> right
        if (curSize > CHANNEL_GESTURE_SIZE_RIGHT) {
            // IGNORE is set whether or not the throttle lets the event through, so a touch fires
            // at most one channel change.
            gestureAction = GESTURE_IGNORE
            fireGestureEvent(GESTURES.RIGHT, 0f);
            // Swipe right -> left
        } else if (curSize < CHANNEL_GESTURE_SIZE_LEFT) {
            gestureAction = GESTURE_IGNORE
            fireGestureEvent(GESTURES.LEFT, 0f);
        }
    }

    private fun fireGestureEvent(gestures: GESTURES, value: Float) {
        if (shouldDispatchGesture(gestures)) {
            Logger.d(TAG) { "ignoring event: $gestures"  }
            return
        }

        // The timestamp is taken only when the event passes the throttle, so dropped events do not
        // extend the wait.
        lastEventFired = SystemClock.elapsedRealtime()
        Logger.d(TAG) { "fireGestureEvent: $gestures"  }

        when (gestures) {
            GESTURES.RIGHT -> {
                directionListener.onPreviousChannel()
            }

            GESTURES.LEFT -> {
                directionListener.onNextChannel()
            }
            GESTURES.VOLUME -> {
                directionListener.onVolumeChanged(value)
            }
            GESTURES.BRIGHTNESS -> {
                directionListener.onBrightnessChanged(value)
            }
        }
    }

    // True when the gesture must be ignored: not fullscreen, or fired too soon after the previous one
    private fun shouldDispatchGesture(gesture: GESTURES) =
        when (gesture) {
            // Example: volume fired at 10000 ms. A swipe at 10500 ms is dropped since 500 < 1000,
            // while a volume step at 10100 ms passes since 100 ≥ 80.
            GESTURES.RIGHT,
            GESTURES.LEFT -> {
                (SystemClock.elapsedRealtime() - lastEventFired) < CHANNEL_EVENT_TIMEOUT || !isFullscreen
            }
            GESTURES.VOLUME -> {
                (SystemClock.elapsedRealtime() - lastEventFired) < VOLUME_EVENT_TIMEOUT || !isFullscreen
            }

            GESTURES.BRIGHTNESS -> {
                (SystemClock.elapsedRealtime() - lastEventFired) < BRIGHTNESS_EVENT_TIMEOUT || !isFullscreen
            }
        }

    /**
     * Until this is called with true, every channel, volume and brightness event is dropped; taps
     * are not affected.
     */
    fun setFullScreen(isFullscreen: Boolean) {
        this.isFullscreen = isFullscreen
    }
    /**
     * Built anew on each call, and onTouchEvent calls it for every event, so the metrics follow
     * rotation between events.
     */
    fun getDeviceConfig(): DeviceConfig {
        val resources = context.resources
        val orientation = resources.configuration.orientation
        val metrics = DisplayMetrics()
        val windowManager =
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        windowManager.defaultDisplay.getMetrics(metrics)
        val yRange = min(metrics.widthPixels, metrics.heightPixels)
        val xRange = max(metrics.widthPixels, metrics.heightPixels)
        return DeviceConfig(metrics, xRange, yRange, orientation)
    }
}
