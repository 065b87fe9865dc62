/*
 * Binds a list of EPG entries to program guide rows: the name, start and end as HH:mm, the
 * age-rating icon, a progress bar, and for later rows the record and play controls built by
 * ScheduleViewsDelegate. Those controls appear only for the primary user. Their clicks go through
 * handleScheduleClick to the listener, which saves or deletes schedules. A recording asked for
 * without the storage permission waits in pendingRecording until permissionGranted. onTimeUpdated
 * moves the first row forward in time, dropping it when it ends and shifting the stored positions
 * down.
 */
package com.motorola.dtv.activity.epg

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.motorola.dtv.R
import com.motorola.dtv.activity.main.PermissionBaseActivity
import com.motorola.dtv.player.EPGData
import com.motorola.dtv.util.UserUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of the program guide. Row 0 is the program on air: it shows the live progress and offers no
 * scheduling. The list is owned by the fragment, which changes it in place.
 */
class ProgramGuideAdapter(
    private val activity: Context,
    private val epgData: ArrayList<EPGData>,
    private val listener: ProgramGuideClickListener
) : ArrayAdapter<EPGData>(activity, R.layout.program_guide_item, epgData) {

    private val schViewsDelegate = ScheduleViewsDelegate(activity)
    /**
     * Computed on the first getView and kept for the adapter's lifetime.
     */
    private val isPrimaryUser by lazy { UserUtil.isCurrentUserPrimary(activity) }
    /**
     * Percent of the first program elapsed, 0 to 100 while the time lies between its start and
     * end; other rows always show 0.
     */
    private var progress = 0
    // A recording asked for while the storage permission was missing: (position, type)
    private var pendingRecording: Pair<Int, Int>? = null

    /**
     * The setter reports every assignment to the listener, including the decrement in
     * onTimeUpdated. getView uses the value to mark that row activated.
     */
    var currentGuidePosition = 0
        set(value) {
            field = value
            listener.onItemSelected(value)
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.program_guide_item, parent, false)
        val data = epgData[position]
        // HH:mm with Locale.US gives 24-hour times in the device's default time zone, for example
        // 21:05.
        val format = SimpleDateFormat("HH:mm", Locale.US)
        view.findViewById<TextView>(R.id.tv_program_name)?.text = data.eventName
        view.findViewById<TextView>(R.id.tv_program_time)?.text =
            activity.getString(R.string.program_time, format.format(Date(data.startTime)), format.format(Date(data.endTime)))
        view.findViewById<ImageView>(R.id.iv_age)?.let { ProgramGuideUtil.setAgeRatingIcon(activity, data.ageRating, it) }
        view.findViewById<ProgressBar>(R.id.pb_epg)?.progress = if (position == 0) progress else 0
        val record = view.findViewById<TextView>(R.id.tv_schedule_record)
        val play = view.findViewById<TextView>(R.id.tv_schedule_play)
        if (position == 0 || !isPrimaryUser) {
            record?.visibility = View.GONE
            play?.visibility = View.GONE
        } else {
            // The delegate receives this row's position and handleScheduleClick, so a click comes
            // back with the position to save.
            schViewsDelegate.setupScheduleViews(record, play, data.startTime, data.endTime, position, this::handleScheduleClick)
        }
        view.isActivated = position == currentGuidePosition
        return view
    }

    private fun handleScheduleClick(view: View?, position: Int, type: Int) {
        // A control tagged with an Int already has a schedule with that id, so the click deletes
        // it. An untagged control creates a schedule instead.
        val schId = view?.tag as? Int
        if (schId != null) {
            listener.deleteSchedule(schId)
            notifyDataSetChanged()
        } else if (type == 1 && activity is PermissionBaseActivity) {
            // Recordings need the storage permission: the activity reports it through permissionGranted
            pendingRecording = Pair(position, type)
            activity.askForPermissions()
        } else if (listener.saveSchedule(position, type)) {
            notifyDataSetChanged()
        }
    }

    fun permissionGranted() {
        // Does nothing unless a recording was deferred. Clearing it before saving keeps a second
        // grant from saving it twice.
        val pending = pendingRecording ?: return
        pendingRecording = null
        if (listener.saveSchedule(pending.first, pending.second)) {
            notifyDataSetChanged()
        }
    }

    /**
     * Updates the progress of the program on air and drops it once it has ended.
     */
    fun onTimeUpdated(time: Long) {
        val current = epgData.firstOrNull() ?: return
        // The first program has ended, so it is removed. The selection and any deferred position
        // move up by one so they still point at the same program: selection 3 becomes 2, while 0
        // stays 0.
        if (time > current.endTime) {
            epgData.removeAt(0)
            if (currentGuidePosition > 0) currentGuidePosition--
            pendingRecording = pendingRecording?.let { Pair(it.first - 1, it.second) }
            progress = 0
        } else if (current.endTime > current.startTime) {
            // Example: start 1000, end 3000, time 2500 gives 1500 * 100 / 2000 = 75.
            progress = ((time - current.startTime) * 100 / (current.endTime - current.startTime)).toInt()
        }
        // Redraws every row on each update, which also refreshes the first row's bar.
        notifyDataSetChanged()
    }

    interface ProgramGuideClickListener {
        fun saveSchedule(position: Int, type: Int): Boolean
        fun deleteSchedule(eventId: Int)
        fun onItemSelected(guidePosition: Int)
    }
}
