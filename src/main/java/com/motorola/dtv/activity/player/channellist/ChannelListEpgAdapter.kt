package com.motorola.dtv.activity.player.channellist

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.motorola.dtv.R
import com.motorola.dtv.activity.epg.ProgramGuideUtil
import com.motorola.dtv.activity.epg.ScheduleViewsDelegate
import com.motorola.dtv.db.SchedulingEntry
import com.motorola.dtv.player.EPGData
import com.motorola.dtv.util.Logger
import com.motorola.dtv.util.UserUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter for the Channel List EPG section. When the EPG can be shown, it shows the program
 * information and a progress bar with the current progress of the program.
 * Otherwise it shows an informative text, e.g. if there's a parental block or low TV signal.
 */
class ChannelListEpgAdapter(
    private val context: Context,
    private val listener: ChannelListEpgClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val schViewsDelegate =
        ScheduleViewsDelegate(context)
    private val isPrimaryUser by lazy { UserUtil.isCurrentUserPrimary(context) }

    private var hasModUsbConflict: Boolean = false
    private var isParentalBlocked: Boolean = false
    private var isChannelNotAvailable: Boolean = false
    private var isLowTvSignal: Boolean = false
    private var timeReceived = false
    private var progressBar: ProgressBar? = null
    private var epgList: MutableList<EPGData> = mutableListOf()
    private val handler = Handler(Looper.getMainLooper())
    private var lastProgress = -1 // last progress set, -1 if none

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_TYPE_EPG) {
            val itemView = inflater.inflate(
                R.layout.channel_list_epg_item,
                parent,
                false
            )
            return EpgViewHolder(itemView)
        } else {
            val itemView = inflater.inflate(
                R.layout.channel_list_epg_info_item,
                parent,
                false
            )
            return InfoViewHolder(itemView)
        }
    }

    /**
     * When the EPG cannot be shown, a single info row replaces the whole list.
     */
    override fun getItemCount() = if (canShowEpg()) epgList.size else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EpgViewHolder) {
            val data = epgList[position]

            holder.programName?.let { it.text = data.eventName }

            // Locale.US keeps the digits ASCII; the time zone is the device default.
            val format = SimpleDateFormat("HH:mm", Locale.US)
            val start = format.format(Date(data.startTime))
            val end = format.format(Date(data.endTime))

            val programInfo = context.getString(R.string.program_time, start, end)
            holder.programTime?.let { it.text = programInfo }

            // Row 0 is the program on air: it alone tracks live progress and never offers schedule
            // buttons.
            if (position == 0) {
                progressBar = holder.progressBar
                // lastProgress is -1 until a time arrives; ProgressBar clamps it to its minimum.
                progressBar?.progress = lastProgress
                holder.schRecord?.visibility = View.GONE
                holder.schPlay?.visibility = View.GONE
            } else {
                holder.progressBar?.progress = 0
                if (isPrimaryUser) {
                    schViewsDelegate.setupScheduleViews(
                        holder.schRecord,
                        holder.schPlay,
                        data.startTime,
                        data.endTime,
                        position,
                        // Read the position at click time, because rows shift when a finished
                        // program is removed.
                        { view, _, type -> handleScheduleClick(view, holder.adapterPosition, type) }
                    )
                } else {
                    holder.schRecord?.visibility = View.GONE
                    holder.schPlay?.visibility = View.GONE
                }
            }

            holder.progressBar?.tag = position
            holder.ageImg?.let {
                ProgramGuideUtil.setAgeRatingIcon(
                    context,
                    data.ageRating,
                    it
                )
            }
            holder.card?.setOnClickListener {
                // Read the position at click time, because rows shift when a finished program is
                // removed.
                listener.onStartProgramGuide(holder.adapterPosition)
            }
        }

        if (holder is InfoViewHolder) {
            // When several conditions hold, the first match wins: USB conflict, then parental
            // block, then channel unavailable, then low signal. Otherwise, for example with an
            // empty list or no time received yet, the generic text shows.
            when {
                hasModUsbConflict -> {
                    holder.infoText?.setText(R.string.tuner_usb_conflict)
                    holder.icon?.setImageResource(R.drawable.ic_epg_usb)
                }
                isParentalBlocked -> {
                    holder.infoText?.setText(R.string.age_restriction)
                    holder.icon?.setImageResource(R.drawable.ic_epg_age_restriction)
                }
                isChannelNotAvailable -> {
                    holder.infoText?.setText(R.string.channel_not_available)
                    holder.icon?.setImageResource(R.drawable.ic_epg_channel_not_available)
                }
                isLowTvSignal -> {
                    holder.infoText?.setText(R.string.low_tv_signal)
                    holder.icon?.setImageResource(R.drawable.ic_epg_low_signal)
                }
                else -> {
                    holder.infoText?.setText(R.string.no_information)
                    holder.icon?.setImageResource(R.drawable.ic_epg_info_not_avalaible)
                }
            }
        }
    }

    private fun handleScheduleClick(view: View?, position: Int, type: Int) {
        // An Int tag is taken as an existing schedule id to delete; no tag means a new schedule is
        // requested.
        val schId = view?.tag as? Int
        if (schId == null) {
            // The row is rebound only when the listener reports the schedule was created.
            if (listener.onCreateSchedulingEvent(position, type)) {
                notifyItemChanged(position)
            }
        } else {
            listener.deleteSchedule(schId)
            notifyItemChanged(position)
        }
    }

    override fun getItemViewType(position: Int) =
        if (canShowEpg()) VIEW_TYPE_EPG else VIEW_TYPE_INFO

    /**
     * Changes the current EPG list satisfying if a time was received and
     * no other condition that blocks the display of the current EPG is applied
     *
     * @param list, new EPG list received, could be null if channel doesn't inform EPG
     */
    fun changeEpgList(list: List<EPGData>?) {
        // Every mutation runs on the main looper, so callers may use any thread while the list,
        // flags and RecyclerView notifications stay on the UI thread in posted order.
        handler.post {
            Logger.d(TAG) { "New EPG received with length=${list?.size ?: 0}" }
            // Capture the visibility before the list changes; the diff needs both old and new
            // states.
            val oldShowEpg = canShowEpg()
            // Copied because epgList is cleared in place below, and the diff must see the previous
            // rows.
            val oldList = epgList.toList()
            with(epgList) {
                clear()
                list?.let { addAll(it) }
            }

            updateAdapter(false, oldShowEpg, oldList)
        }
    }

    /**
     * Notifies scheduling event changed.
     */
    fun schedulingUpdated() {
        handler.post {
            Logger.d(TAG) { "Scheduling updated, refreshing items" }
            // Forcing a content update rebinds every row so the schedule buttons reflect the new
            // scheduling state, while row identities still match.
            updateAdapter(true, canShowEpg(), epgList)
        }
    }

    /**
     * Method to tell the adapter to refresh his content
     *
     * @param forceContentUpdate flag to force the elements to be refreshed instead of lazy checks
     * @param oldShowEpg the old visibility status of the epg list elements
     * @param oldList the old elements of the adapter
     */
    private fun updateAdapter(
        forceContentUpdate: Boolean,
        oldShowEpg: Boolean,
        oldList: List<EPGData>
    ) {
        val result = DiffUtil.calculateDiff(
            EpgDiffUtilCallback(
                forceContentUpdate,
                oldShowEpg,
                canShowEpg(),
                oldList,
                epgList
            )
        )
        result.dispatchUpdatesTo(this)
    }

    fun channelOk() {
        handler.post {
            val oldShowEpg = canShowEpg()
            isLowTvSignal = false
            isChannelNotAvailable = false
            isParentalBlocked = false
            hasModUsbConflict = false
            // Only flags change here, so the live list serves as both old and new list.
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    /**
     * Resets adapter content.
     */
    fun reset() {
        handler.post {
            val oldShowEpg = canShowEpg()
            val oldList = epgList.toList()
            isLowTvSignal = false
            isChannelNotAvailable = false
            isParentalBlocked = false
            hasModUsbConflict = false
            timeReceived = false
            resetProgressBar()
            epgList.clear()

            updateAdapter(false, oldShowEpg, oldList)
        }
    }

    /**
     * Updates the adapter to show the low TV signal information
     */
    fun lowTvSignal() {
        handler.post {
            val oldShowEpg = canShowEpg()
            isLowTvSignal = true
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    /**
     * Updates the adapter to show the channel not available information
     */
    fun channelNotAvailable() {
        handler.post {
            val oldShowEpg = canShowEpg()
            isChannelNotAvailable = true
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    /**
     * Updates the adapter to show the age restriction information
     */
    fun parentalBlocked() {
        handler.post {
            val oldShowEpg = canShowEpg()
            isParentalBlocked = true
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    fun parentalUnblocked() {
        handler.post {
            val oldShowEpg = canShowEpg()
            isParentalBlocked = false
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    /**
     * Updates the adapter items not to show the progress bar nor the program info
     */
    fun modUsbConflict() {
        handler.post {
            val oldShowEpg = canShowEpg()
            hasModUsbConflict = true
            updateAdapter(false, oldShowEpg, epgList)
        }
    }

    /**
     * When onTimeChanged receives a valid time, updates the progressbar of the epg
     * or removes the current program from the list when it has finished
     *
     * @param playBackTime, actual playback time of the program
     */
    fun onTimeUpdated(playBackTime: Long) {
        handler.post {
            timeReceived = true
            // An empty list leaves start and end at 0, which yields progress 0.
            val currentList = if (epgList.isEmpty()) null else epgList
            val currentProgram = currentList?.get(0)

            val endTime: Long = currentProgram?.endTime ?: 0
            val startTime: Long = currentProgram?.startTime ?: 0
            // Example: start 1000, end 5000, playback 3000 gives 2000 * 100 / 4000 = 50. Playback
            // before the start gives a negative value.
            val progress = if (endTime > startTime) {
                ((playBackTime - startTime) * 100 / (endTime - startTime)).toInt()
            } else 0

            if (progress != lastProgress) {
                // The stored bar may have been recycled into another row; its tag holds the
                // position it was last bound to, so only a bar still showing row 0 is updated.
                progressBar?.takeIf { it.tag == 0 }?.progress = progress
                lastProgress = progress
            }

            // When playback time is after the end time provided in the EPG data
            // it means that the current program has ended. So, it needs to be
            // removed, making the next item show the next program data.
            val finishedProgram =
                if (playBackTime > endTime && epgList.isNotEmpty()) epgList.toList() else null
            finishedProgram?.let {
                Logger.d(TAG) { "Program finished, removing from the list" }
                val oldShowEpg = canShowEpg()
                epgList.removeAt(0)
                // Setting lastProgress back to -1 makes the next time update write the new
                // program's progress even if the value matches.
                resetProgressBar()
                updateAdapter(false, oldShowEpg, it)
            }
        }
    }

    private fun resetProgressBar() {
        lastProgress = -1
        progressBar?.progress = 0
    }

    /**
     * Decides if it's possible to show the EPG list based on some flags
     *
     * @return true if an EPG can be displayed, false otherwise.
     */
    private fun canShowEpg() =
        timeReceived &&
            epgList.size > 0 &&
            !isLowTvSignal &&
            !isChannelNotAvailable &&
            !isParentalBlocked &&
            !hasModUsbConflict

    class EpgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar? = itemView.findViewById(R.id.pb_epg)
        val programName: TextView? = itemView.findViewById(R.id.tv_program_name)
        val programTime: TextView? = itemView.findViewById(R.id.tv_program_time)
        val ageImg: ImageView? = itemView.findViewById(R.id.iv_age)
        val schRecord: TextView? = itemView.findViewById(R.id.tv_schedule_record)
        val schPlay: TextView? = itemView.findViewById(R.id.tv_schedule_play)
        val card: View? = itemView.findViewById(R.id.cl_epg)
    }

    class InfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val infoText: TextView? = itemView.findViewById(R.id.tv_epg_card_info)
        val icon: ImageView? = itemView.findViewById(R.id.iv_epg_card_info)
    }

    private class EpgDiffUtilCallback(
        private val forceContentUpdate: Boolean,
        private val oldShowEpg: Boolean,
        private val newShowEpg: Boolean,
        private val oldList: List<EPGData>,
        private val newList: List<EPGData>?
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldShowEpg && newShowEpg) {
                val oldItem = oldList[oldItemPosition]
                val newItem = newList?.get(newItemPosition)

                // A new row at position 0 and the old last row are never matched, so whatever
                // moves into row 0 is rebound and picks up the progress bar and hidden schedule
                // buttons.
                return (newItemPosition != 0 &&
                    oldItemPosition != oldList.lastIndex &&
                    newItem != null &&
                    oldItem.startTime == newItem.startTime &&
                    oldItem.endTime == newItem.endTime)
            }

            // Switching between the info row and the list never matches, so the view type changes.
            return false
        }

        /**
         * A hidden EPG counts as the single info row, matching getItemCount.
         */
        override fun getOldListSize() = if (oldShowEpg) oldList.size else 1

        override fun getNewListSize() = if (newShowEpg) newList?.size ?: 0 else 1

        /**
         * Rows are unequal whenever either side is the info row or a forced update is requested.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldShowEpg && newShowEpg && !forceContentUpdate && (
                oldList[oldItemPosition].eventName == newList?.get(newItemPosition)?.eventName &&
                    oldList[oldItemPosition].ageRating === newList?.get(newItemPosition)?.ageRating
                )
    }

    /**
     * Interface to send click events to the host view
     */
    interface ChannelListEpgClickListener {
        /**
         * Method to start the program guide activity. It will receive the adapter
         * position of the item clicked in order to know which program is related.
         *
         * @param position the adapter item position
         */
        fun onStartProgramGuide(position: Int)

        fun onCreateSchedulingEvent(position: Int, type: Int) : Boolean

        fun deleteSchedule(scheduleId: Int)

        fun getProgramScheduled(startTime: Long, endTime: Long): SchedulingEntry?
    }

    companion object {
        private val TAG = Logger.getTag()
        private const val VIEW_TYPE_EPG = 1
        private const val VIEW_TYPE_INFO = 2
    }
}
