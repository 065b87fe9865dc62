/*
 * Shows the electronic program guide for the channel currently tuned by ChannelController and lets
 * the user schedule or delete playback and recording events. The list adapter shares the epgData
 * list, so every refresh mutates it in place and then notifies the adapter. Between onStart and
 * onStop, the fragment listens to local EPG and tune-state broadcasts, program-time ticks and
 * scheduling database changes. Callbacks that arrive off the main thread are posted to the main
 * looper before they touch the adapter. Scheduling first validates the event's times, which shows
 * a toast on failure, and then saves through ProgramGuideUtil using the current service.
 */
package com.motorola.dtv.activity.epg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.dtv.R
import com.motorola.dtv.db.SchedulingDBHelper
import com.motorola.dtv.db.ServiceEntry
import com.motorola.dtv.player.ChannelController
import com.motorola.dtv.player.EPGData
import com.motorola.dtv.player.PlayerTuneState
import com.motorola.dtv.player.ProgramTimeListener
import com.motorola.dtv.service.scheduling.SchedulingService

class ProgramGuideFragment : ListFragment(),
    ProgramGuideAdapter.ProgramGuideClickListener,
    SchedulingDBHelper.SchedulingDBListener,
    ProgramTimeListener {

    private var adapter: ProgramGuideAdapter? = null
    private var channel: TextView? = null
    private var guideNotAvailable: TextView? = null
    private var backArrow: ImageView? = null
    private var service: ServiceEntry? = null
    private val epgData = ArrayList<EPGData>()
    var initialPosition = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // An EPG update refreshes only the list. A tune-state change refreshes the channel
            // name and the list, but only while the controller reports TUNING.
            when (intent?.action) {
                "com.motorola.dtv.EPG_UPDATED" -> setEPGData()
                "com.motorola.dtv.TUNE_STATE" -> {
                    val channelController = ChannelController.getInstance()
                    if (channelController.tuneState === PlayerTuneState.TUNING) {
                        setChannelName()
                        setEPGData()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_program_guide_list, container, false)

        setViewElements(view)
        setupClickListeners()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return
        // The adapter shares epgData, so it must exist before setEPGData fills the list, or the
        // first notify would be lost.
        adapter = ProgramGuideAdapter(activity, epgData, this)
        listAdapter = adapter

        setChannelName()
        setEPGData()

        // A position of 0 is already the list's default, so only a larger value moves the
        // adapter's current item and the list selection.
        if (initialPosition > 0) {
            adapter?.currentGuidePosition = initialPosition
            listView.setSelection(initialPosition)
        }
    }

    override fun onStart() {
        super.onStart()
        registerReceiver()
        ChannelController.getInstance().addProgramTimeListener(this)
        // Registration mirrors onStop, so no callback reaches the fragment while it is stopped.
        SchedulingDBHelper.getInstance().addListener(this)
    }

    override fun onStop() {
        ChannelController.getInstance().removeProgramTimeListener(this)
        SchedulingDBHelper.getInstance().removeListener(this)
        unregisterReceiver()
        super.onStop()
    }

    private fun setViewElements(view: View) {
        backArrow = view.findViewById(R.id.back_arrow)
        channel = view.findViewById(R.id.channel_name)
        guideNotAvailable = view.findViewById(R.id.no_guide)
    }

    private fun setupClickListeners() {
        backArrow?.setOnClickListener { activity?.finish() }
    }

    /**
     * Returns false without saving if the fragment is detached, if the position is outside
     * epgData, or if validateDates rejects the times. In that last case, validateDates has already
     * shown the reason as a toast.
     */
    override fun saveSchedule(position: Int, type: Int): Boolean {
        val context = context
        return if (context != null) {
            val numItems = epgData.size
            if (position in 0 until numItems) {
                val data = epgData[position]
                if (ProgramGuideUtil.validateDates(context, data.startTime, data.endTime)) {
                    saveEvent(position, type)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    override fun deleteSchedule(eventId: Int) {
        val context = context ?: return
        SchedulingDBHelper.getInstance().deleteEvent(context, eventId)
        // The database row is removed first, and the scheduling service is then told about the
        // event by id.
        SchedulingService.eventDeleted(context, eventId)
        Toast.makeText(context, R.string.scheduling_add_event_deleted, Toast.LENGTH_SHORT).show()
    }

    override fun onItemSelected(guidePosition: Int) {
        listView.smoothScrollToPosition(guidePosition)
    }

    private fun saveEvent(position: Int, type: Int): Boolean {
        val activity = activity
        return if (activity != null) {
            val numItems = epgData.size
            if (position in 0 until numItems) {
                // A local copy is taken because service is a mutable property, and a smart cast on
                // it would not hold. Without a tuned service, nothing is saved.
                val service = service
                if (service != null) {
                    val data = epgData[position]
                    ProgramGuideUtil.saveEvent(activity, data, service, type)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    fun permissionGranted() {
        adapter?.permissionGranted()
    }

    private fun registerReceiver() {
        val activity = activity ?: return
        val filter = IntentFilter("com.motorola.dtv.EPG_UPDATED")
        filter.addAction("com.motorola.dtv.TUNE_STATE")
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
    }

    private fun unregisterReceiver() {
        val activity = activity ?: return
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
    }

    private fun setEPGData() {
        val channelController = ChannelController.getInstance()
        val events = channelController.epgEvents
        // When nothing has changed, the list is left untouched. When there are no events, the
        // cached list is cleared and the no-guide text is shown.
        if (hasEPGUpdated()) {
            epgData.clear()
            if (events != null) {
                epgData.addAll(events)
            }
            adapter?.notifyDataSetChanged()
            guideNotAvailable?.visibility = if (epgData.size > 0) View.GONE else View.VISIBLE
        }
    }

    private fun hasEPGUpdated(): Boolean {
        val channelController = ChannelController.getInstance()
        val events = channelController.epgEvents
        return when {
            // A null or empty source always counts as changed. The size check runs before
            // indexing, so epgData[0] is read only when both lists have the same non-zero size.
            // For example, with 5 cached and 5 new events sharing the first start time and
            // duration, the result is false even if later events differ.
            events == null || events.size == 0 ||
                events.size != epgData.size ||
                events[0].startTime != epgData[0].startTime ||
                events[0].duration != epgData[0].duration -> true
            else -> false
        }
    }

    private fun setChannelName() {
        val channelController = ChannelController.getInstance()
        service = channelController.currentServiceEntry
        // A missing service shows an empty name rather than stale text.
        channel?.text = service?.displayName ?: ""
    }

    /**
     * Called on the TS parser thread; the adapter changes its data and calls notifyDataSetChanged,
     * so the update is posted to the main looper.
     */
    override fun onTimeUpdated(time: Long) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            adapter?.onTimeUpdated(time)
        }
    }

    override fun onEventRemoved() {
        // Like onTimeUpdated, the adapter refresh is posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            adapter?.notifyDataSetChanged()
        }
    }
}
