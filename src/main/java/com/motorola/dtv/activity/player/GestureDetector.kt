/*
 * Turns touch gestures on the player into listener callbacks: horizontal swipes change the
 * channel, a confirmed single tap reports a tap, and a double tap unmutes. An
 * android.view.GestureDetector feeds this listener. onScroll works out a direction from the drag's
 * start point to its current point and passes it to fireGestureEvent. fireGestureEvent allows at
 * most one action per second, and only after setFullScreen(true).
 */
package com.motorola.dtv.activity.player

import android.content.Context
import android.graphics.Point
import android.os.SystemClock
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.WindowManager
import com.motorola.dtv.util.Logger
import kotlin.math.atan2

class GestureDetector(
    private val context: Context,
    private val directionListener: GestureDirectionListener
) : SimpleOnGestureListener() {

    companion object {
        private val TAG = Logger.getTag()
        /**
         * Minimum gap in milliseconds between fired swipe actions, measured with
         * SystemClock.elapsedRealtime.
         */
        private const val EVENT_TIMEOUT = 1000L
        /**
         * Width in pixels of the band at the display's right edge; scrolls that start inside it
         * are ignored.
         */
        private const val MARGIN = 250
    }

    private var isFullscreen = false
    /**
     * elapsedRealtime of the last swipe that passed the gate; it starts at 0, so the first swipe
     * passes once the device has been up for a second.
     */
    private var lastEventFired = 0L

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        if (e1 != null && e2 != null) {
            val x1 = e1.x.toDouble()
            val y1 = e1.y.toDouble()
            val x2 = e2.x.toDouble()
            val y2 = e2.y.toDouble()

            // Scrolls starting close to the right edge of the screen are ignored
            val size = getSizeOfDisplay()
            if (x1 < size.x - MARGIN) {
                // Swipe angle in degrees, 0 pointing right and counting counter-clockwise
                val angle =
                    180.0 * (atan2(y1 - y2, x2 - x1) + kotlin.math.PI) / kotlin.math.PI
                // Adding 180 mod 360 rotates the value so that a rightward drag maps to 0 and an
                // upward one to 90. For example, a pure leftward drag gives atan2(0, negative) =
                // PI, so angle = 360 and (360 + 180) % 360 = 180, which getDirection maps to LEFT.
                fireGestureEvent(getDirection((angle + 180.0) % 360))
            }
        }
        // onScroll is called many times during one drag, so the gate in fireGestureEvent is what
        // stops a single swipe from changing several channels.
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    private fun fireGestureEvent(direction: Direction) {
        val currentTimestamp = SystemClock.elapsedRealtime()
        // The timestamp is reset only when the gate passes, so UP and DOWN also use up the
        // one-second window even though they trigger nothing.
        if (currentTimestamp - lastEventFired >= EVENT_TIMEOUT && isFullscreen) {
            lastEventFired = SystemClock.elapsedRealtime()
            Logger.d(TAG) { "fireGestureEvent: $direction" }
            when (direction) {
                // A rightward swipe goes to the previous channel and a leftward swipe goes to the
                // next one.
                Direction.RIGHT -> {
                    directionListener.onPreviousChannel()
                }
                Direction.LEFT -> {
                    directionListener.onNextChannel()
                }
                else -> {
                }
            }
        } else {
            Logger.d(TAG) { "ignoring event: $direction" }
        }
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        Logger.d(TAG) { "onDoubleTap: $e" }
        directionListener.onUnMute()
        return super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        Logger.d(TAG) { "onSingleTapConfirmed: $e" }
        // Android delivers this only after ruling out a double tap, so the first tap of a double
        // tap does not also report onTap.
        directionListener.onTap()
        return super.onSingleTapConfirmed(e)
    }

    fun setFullScreen(isFullscreen: Boolean) {
        this.isFullscreen = isFullscreen
    }

    /**
     * Sectors are half-open through checkRange: [45,135) is UP, [0,45) and [315,360) are RIGHT,
     * [225,315) is DOWN, and what remains, [135,225), is LEFT; exactly 45 counts as UP.
     */
    private fun getDirection(degrees: Double): Direction {
        return when {
            checkRange(degrees, 45, 135) -> {
                Direction.UP
            }
            checkRange(degrees, 0, 45) || checkRange(degrees, 315, 360) -> {
                Direction.RIGHT
            }
            checkRange(degrees, 225, 315) -> {
                Direction.DOWN
            }
            else -> {
                Direction.LEFT
            }
        }
    }

    private fun getSizeOfDisplay(): Point {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val displaySize = Point()
        // getRealSize includes the system bars, so the margin is measured from the physical right
        // edge.
        display.getRealSize(displaySize)
        return displaySize
    }

    private fun checkRange(
        degrees: Double,
        start: Int,
        end: Int
    ): Boolean {
        return degrees >= start && degrees < end
    }

    enum class Direction {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    interface GestureDirectionListener {
        fun onTap()
        fun onPreviousChannel()
        fun onNextChannel()
        fun onUnMute()
    }
}
