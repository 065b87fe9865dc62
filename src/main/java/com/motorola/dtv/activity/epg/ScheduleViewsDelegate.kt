/*
 * Sets up the record and play buttons for one schedule row. It looks up whether the given event
 * window already has an entry for the current service. If it does, it highlights the matching
 * button, disables the other one and tags the highlighted one with the entry id. Clicks go back to
 * the caller with the row position and an action code. Both colour lists load lazily once and are
 * shared by every call.
 */
package com.motorola.dtv.activity.epg

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.motorola.dtv.R
import com.motorola.dtv.db.SchedulingDBHelper
import com.motorola.dtv.db.SchedulingEntry
import com.motorola.dtv.player.ChannelController

class ScheduleViewsDelegate(private val context: Context) {

    /**
     * Resolved on first use rather than at construction, so the Context must be able to resolve
     * resources by the first setupScheduleViews call.
     */
    private val schedTextColor: ColorStateList by lazy {
        context.getColorStateList(R.color.schedule_color_selector)
    }

    private val schedTextActiveColor: ColorStateList by lazy {
        context.getColorStateList(R.color.schedule_color_active_selector)
    }

    fun setupScheduleViews(
        recView: TextView?,
        playView: TextView?,
        schedEventStart: Long,
        schedEventEnd: Long,
        position: Int,
        onClick: (View?, Int, Int) -> Unit
    ) {
        recView?.visibility = View.VISIBLE
        playView?.visibility = View.VISIBLE

        // These defaults are the idle state; at most one view turns active below, and the other is
        // then disabled.
        var recFgColor: ColorStateList = schedTextColor
        var playFgColor: ColorStateList = schedTextColor
        var recIconId = R.drawable.schedule_rec_icon_selector
        var playIconId = R.drawable.schedule_play_icon_selector
        var recId: Int? = null
        var playId: Int? = null
        var enableRec = true
        var enablePlay = true

        // Null both when nothing is scheduled in this window and when there is no current service,
        // so both views stay enabled with a null tag.
        val programScheduled = getProgramScheduled(context, schedEventStart, schedEventEnd)

        // Event type 0 is a scheduled channel switch, any other type a scheduled recording
        when (programScheduled?.eventType) {
            null -> {
                // Ignored
            }
            0 -> {
                playFgColor = schedTextActiveColor
                playIconId = R.drawable.ic_sched_play_active
                enableRec = false
                playId = programScheduled.id
            }
            else -> {
                recFgColor = schedTextActiveColor
                recIconId = R.drawable.ic_sched_record_active
                recId = programScheduled.id
                enablePlay = false
            }
        }

        recView?.run {
            setTextColor(recFgColor)
            isEnabled = enableRec
            // Holds the scheduled entry's id, or null, so the click handler can read which entry
            // this view reflects.
            tag = recId
            setCompoundDrawablesWithIntrinsicBounds(
                context.getDrawable(recIconId),
                null,
                null,
                null
            )
            // The third argument identifies the button: 1 for the record view, 0 for the play
            // view.
            setOnClickListener { view ->
                onClick(view, position, 1)
            }
        }

        playView?.run {
            setTextColor(playFgColor)
            isEnabled = enablePlay
            tag = playId
            setCompoundDrawablesWithIntrinsicBounds(
                context.getDrawable(playIconId),
                null,
                null,
                null
            )
            setOnClickListener { view ->
                onClick(view, position, 0)
            }
        }
    }

    /**
     * Returns null when ChannelController has no current service; otherwise it returns the
     * helper's lookup for the given start, end and that service's id.
     */
    private fun getProgramScheduled(
        context: Context,
        eventStart: Long,
        eventEnd: Long
    ): SchedulingEntry? =
        ChannelController.getInstance().run {
            currentServiceEntry?.let { service ->
                SchedulingDBHelper.getInstance()
                    .getProgramScheduled(context, eventStart, eventEnd, service.serviceId)
            }
        }
}
