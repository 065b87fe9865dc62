/*
 * Decides whether the player shows a gesture-discovery floating button, and when it is tapped
 * opens a tooltip popup that either starts GestureDiscoveryFragment or records a "not now" answer.
 * showOrHideDiscoveryFab checks eligibility through shouldShowGestureDiscoveryFab, which reads
 * stored counters from DTVPreference and recording and mute state from ChannelController. A tap on
 * the button calls displayTooltipWindow. The popup lives in mTooltipPopup, which
 * closeTooltipWindow also dismisses. Callbacks to GestureDiscoveryControlListener pause and
 * restore the player's fade-out timer, show the fragment container and report when discovery ends.
 */
package com.motorola.dtv.activity.player

import android.annotation.SuppressLint
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.dtv.R
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.player.ChannelController
import com.motorola.dtv.util.DTVPreference
import com.motorola.dtv.util.Logger
import java.util.concurrent.TimeUnit

class GestureDiscoveryHelper(
    val context: Context,
    private val gestureControlListener: GestureDiscoveryControlListener
) : GestureDiscoveryFragment.GestureDiscoveryListener {

    /**
     * Callbacks into the player screen: the tooltip resets the controller fade-out while it is
     * open and sets it again when it closes.
     */
    interface GestureDiscoveryControlListener {
        fun setPlayerFadeOutTime()
        fun resetPlayerFadeOutTime()
        fun showOrHideGestureContainer(visibility: Int)
        fun hidePlayerController()
        fun onDiscoveryFinished(isOpenFromFab: Boolean)
    }

    companion object {
        val TAG = GestureDiscoveryHelper::class.java.simpleName

        /**
         * Example: a stored value of 0 with a scan discovery value of 0 becomes -1, and a stored 1
         * with a scan value of 2 stays 1.
         */
        @JvmStatic
        fun setNewDTVUserForGestureDiscovery(context: Context) {
            // Keep an already negative gesture discovery user value
            if (DTVPreference.getGestureDiscoveryUserValue(context) < 0) {
                return
            }
            // Derive the gesture discovery user value from the scan discovery value
            DTVPreference.setGestureDiscoveryUser(
                context,
                if (DTVPreference.getScanDiscoveryValue(context) == 0) -1 else 1
            )
        }
    }

    /**
     * Replaced by a new PopupWindow on every tooltip display, so closeTooltipWindow can only reach
     * the latest one.
     */
    private var mTooltipPopup: PopupWindow? = null

    /**
     * Because of short-circuiting, shouldShowGestureDiscoveryFab, which may rewrite preferences,
     * runs only when shouldCheck is true. The click listener is attached in both branches, so a
     * button hidden here still opens the tooltip if it is later shown.
     */
    fun showOrHideDiscoveryFab(discoveryFab: FloatingActionButton, childFragmentManager: FragmentManager, shouldCheck: Boolean) {
        closeTooltipWindow()

        if (shouldCheck && shouldShowGestureDiscoveryFab(context) && !DTVPreference.shouldShowScanDiscovery(context)) {
            // Counted when the button is scheduled, before the 500 ms delay, even if the view goes
            // away before the post runs.
            DTVCheckinHelper.addGestureTooltipCount()
            discoveryFab.postDelayed(
                {
                    val fabAnimator = AnimatorInflater.loadAnimator(
                        context,
                        R.animator.gesture_fab_in
                    ) as AnimatorSet
                    fabAnimator.setTarget(discoveryFab)
                    fabAnimator.start()
                    discoveryFab.show()
                },
                TimeUnit.MILLISECONDS.toMillis(500)
            )
        } else {
            discoveryFab.hide()
        }
        // Resetting the fade-out keeps the player controls from timing out while the tooltip is
        // open. The popup's dismiss listener sets it again.
        discoveryFab.setOnClickListener {
            gestureControlListener.resetPlayerFadeOutTime()
            displayTooltipWindow(discoveryFab, childFragmentManager)
        }
    }

    @SuppressLint("InflateParams")
    private fun displayTooltipWindow(discoveryFab: FloatingActionButton, childFragmentManager: FragmentManager) {
        // A fresh popup is built on each tap, and any earlier reference is overwritten.
        mTooltipPopup = PopupWindow(context)

        val inflater = LayoutInflater.from(context)
        val tooltip = inflater.inflate(R.layout.discovery_tooltip, null)
        // Read once while the tooltip is built. It picks both the fragment's mode and the
        // description text.
        val isSecondPhase = DTVPreference.getShowGesture2PhaseDiscovery(context) > 0
        // Replaces whatever is in the container and uses the shared tag so showingDiscovery and
        // onMuteChanged can find the fragment. Adding it to the back stack lets Back pop it.
        tooltip.findViewById<View>(R.id.discovery_tooltip_bt_try).setOnClickListener {
            DTVCheckinHelper.addGestureTryIt()
            // Show the Gesture Discovery fragment in its container
            val fragment = childFragmentManager.beginTransaction()
            GestureDiscoveryFragment(isSecondPhase).apply {
                setGestureDiscoveryListener(this@GestureDiscoveryHelper)
                fragment.replace(
                    R.id.gesture_discovery_container,
                    this,
                    GestureDiscoveryFragment.GESTURE_DISCOVERY_FRAGMENT_TAG
                )
            }
            fragment.addToBackStack(null)
            fragment.commit()
            gestureControlListener.showOrHideGestureContainer(View.VISIBLE)
            // Dismissing fires the OnDismissListener, so the fade-out time is set again here as
            // well.
            mTooltipPopup?.dismiss()
            discoveryFab.hide()
            gestureControlListener.hidePlayerController() // Dismiss controller
        }
        tooltip.findViewById<View>(R.id.discovery_tooltip_bt_not_now).setOnClickListener {
            DTVCheckinHelper.addGestureNotNowCount()
            // Updates the stored not-now counter that shouldShowGestureDiscoveryFab checks against
            // the 0..2 range.
            DTVPreference.setGestureDiscoveryNotNowCount(it.context)
            mTooltipPopup?.dismiss()
            discoveryFab.hide()
            gestureControlListener.setPlayerFadeOutTime()
            gestureControlListener.onDiscoveryFinished(true)
        }
        tooltip.findViewById<TextView>(R.id.discovery_tooltip_description).text =
            if (isSecondPhase) context.getString(R.string.gd_tooltip_second_phase_description)
            else context.getString(R.string.gd_tooltip_full_description)
        // Runs on every dismissal: a button press, closeTooltipWindow, or a touch outside the
        // popup.
        mTooltipPopup?.apply {
            setOnDismissListener {
                run {
                    gestureControlListener.setPlayerFadeOutTime()
                }
            }
            contentView = tooltip
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            isOutsideTouchable = true
            isFocusable = true
            // A transparent background together with outside-touchable and focusable lets touches
            // outside the popup close it.
            setBackgroundDrawable(ColorDrawable(0x00000000))
            val yOffset = context.resources.getDimension(R.dimen.discovery_tool_tip_y).toInt()
            // The tooltip is placed relative to the screen centre and shifted by the x and y
            // dimension resources.
            showAtLocation(tooltip, Gravity.CENTER, context.resources.getDimension(R.dimen.discovery_tool_tip_x).toInt(), yOffset)
        }
    }

    /**
     * Does nothing when no popup has been created or when it is already hidden.
     */
    fun closeTooltipWindow() {
        if (mTooltipPopup?.isShowing == true) {
            mTooltipPopup?.dismiss()
        }
    }

    fun showingDiscovery(fragmentManager: FragmentManager): Boolean {
        return fragmentManager.findFragmentByTag(GestureDiscoveryFragment.GESTURE_DISCOVERY_FRAGMENT_TAG) != null
    }

    /**
     * No-op when no fragment with the tag exists or when it is not a GestureDiscoveryFragment.
     */
    fun onMuteChanged(fragmentManager: FragmentManager, muted: Boolean) {
        (fragmentManager.findFragmentByTag(GestureDiscoveryFragment.GESTURE_DISCOVERY_FRAGMENT_TAG) as? GestureDiscoveryFragment)?.onMuteChanged(muted)
    }

    /**
     * A user qualifies if marked as an old-version user, or as a new user once the discovery count
     * reaches 3. The not-now count must also lie in 0..2. Example: a new user with a discovery
     * count of 4 and a not-now count of 1 gets true, while a not-now count of 3 gets false.
     */
    private fun shouldShowGestureDiscoveryFab(context: Context): Boolean {
        val channelController = ChannelController.getInstance()
        // No discovery while recording or muted
        if (channelController.isRecording() || channelController.isMuted()) {
            return false
        }
        // Determine if the user comes from the previous version
        var isOldVersionUser = !DTVPreference.getGestureDiscoveryUser(context)
        Logger.d(TAG) { "shouldShowGestureDiscoveryFab: old user = $isOldVersionUser" }
        // Not now count out of range: reset it and show phase 2 only
        if ((DTVPreference.getGestureDiscoveryNotNowCount(context) < 0 || DTVPreference.getGestureDiscoveryNotNowCount(
                context
            ) > 3) && DTVPreference.getShowGesture2PhaseDiscovery(context) == 0
        ) {
            Logger.d(TAG) { "Old user (already saw last tutorial), reset not now count and show phase 2 only" }
            DTVPreference.setShowGesturePhase2Discovery(context, 1)
            DTVPreference.resetGestureDiscoveryNotNowCount(context)
        }

        // Otherwise qualify once the gesture discovery count reaches 3
        if (!isOldVersionUser) {
            isOldVersionUser = DTVPreference.getGestureDiscoveryCount(context) >= 3
        }
        Logger.d(TAG) { "shouldShowGestureDiscoveryFab: 3x new user = $isOldVersionUser" }

        val nowNowCount: Int = DTVPreference.getGestureDiscoveryNotNowCount(context)
        Logger.d(TAG) { "shouldShowGestureDiscoveryFab: nowNowCount = $nowNowCount" }
        // A not-now count of exactly 3 blocks the button without triggering the reset above, which
        // needs more than 3.
        var result = isOldVersionUser && nowNowCount >= 0 && nowNowCount <= 2
        Logger.d(TAG) { "shouldShowGestureDiscoveryFab: will show = $result" }
        return result
    }

    override fun onGestureDiscoveryFinished(isOpenFromFab: Boolean) {
        gestureControlListener.onDiscoveryFinished(isOpenFromFab)
    }
}
