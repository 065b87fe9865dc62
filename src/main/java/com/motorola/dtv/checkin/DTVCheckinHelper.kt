/*
 * Gathers TV usage statistics in one process-wide object. Each app event goes to DTVCheckinData,
 * either straight in as a counter or through trackers that turn state changes into timed or
 * attributed counts. Every entry point except getChannelNumber takes the same lock, so the
 * trackers and the data store handle calls from different threads one at a time. publishSession
 * resets every tracker and then starts DTVCheckinService with action "SESSION" as a foreground
 * service.
 */
package com.motorola.dtv.checkin

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.motorola.dtv.checkin.model.CheckinBrightnessChange
import com.motorola.dtv.checkin.model.CheckinChannelChange
import com.motorola.dtv.checkin.model.CheckinMuteChange
import com.motorola.dtv.checkin.model.CheckinOrientation
import com.motorola.dtv.checkin.model.CheckinTheme
import com.motorola.dtv.checkin.model.CheckinVolumeChange
import com.motorola.dtv.checkin.tracker.CheckinAudioTracker
import com.motorola.dtv.checkin.tracker.CheckinBrightnessTracker
import com.motorola.dtv.checkin.tracker.CheckinChannelTracker
import com.motorola.dtv.checkin.tracker.CheckinMuteTracker
import com.motorola.dtv.checkin.tracker.CheckinOrientationTracker
import com.motorola.dtv.checkin.tracker.CheckinVolumeTracker
import com.motorola.dtv.player.AudioDevice

object DTVCheckinHelper {
    const val MIN_DURATION = 60 * 1000
    /**
     * getChannelNumber compares against this value, so with hd true and multicast false, service
     * id 0 gets suffix "H" and no number.
     */
    const val HD_SERVICE_ID = 0

    /**
     * This is the single monitor that every tracker update and every DTVCheckinData write in this
     * object goes through.
     */
    private val locker = Any()
    /**
     * The tracker's constructor takes these references by position, so their order must match its
     * parameters. Swapping two would credit one route's time to another and still compile.
     */
    private val audioTracker = CheckinAudioTracker(
        DTVCheckinData::addSpeakerTime,
        DTVCheckinData::addHeadsetTime,
        DTVCheckinData::addBluetoothTime
    )
    private val orientationTracker = CheckinOrientationTracker(
        DTVCheckinData::addPortraitTime,
        DTVCheckinData::addLandscapeTime,
        DTVCheckinData::addPipTime
    )
    /**
     * Two entry points feed this tracker: addMuteChange and unmuteByKey. Its six callbacks must
     * stay in constructor order.
     */
    private val muteTracker = CheckinMuteTracker(
        DTVCheckinData::addGestureMuteBack,
        DTVCheckinData::addMutedByGesturePortrait,
        DTVCheckinData::addMutedByGestureLandscape,
        DTVCheckinData::addMutedByMenu,
        DTVCheckinData::addMutedByNotification,
        DTVCheckinData::addMutedByPip
    )
    /**
     * The eight callbacks are positional, and addChannelChange is the only entry point that feeds
     * this tracker.
     */
    private val channelTracker = CheckinChannelTracker(
        DTVCheckinData::addGestureChannelBack,
        DTVCheckinData::addChannelChangeByGesture,
        DTVCheckinData::addChannelChangeBySpinner,
        DTVCheckinData::addChannelChangeByList,
        DTVCheckinData::addChannelChangeByArrowPortrait,
        DTVCheckinData::addChannelChangeByArrowLandscape,
        DTVCheckinData::addChannelChangeByPip,
        DTVCheckinData::addChannelChangeByNotification
    )
    private val volumeGestureTracker = CheckinVolumeTracker(
        DTVCheckinData::addVolumeUpByGesture,
        DTVCheckinData::addVolumeDownByGesture
    )
    private val brightnessGestureTracker = CheckinBrightnessTracker(
        DTVCheckinData::addBrightnessUpByGesture,
        DTVCheckinData::addBrightnessDownByGesture
    )

    /**
     * Both writes happen in one lock acquisition, so no other checkin call can land between the
     * viewed record and the info record for the same channel.
     */
    @JvmStatic
    fun sendChannelViewedAndInfo(
        channelNumber: String,
        duration: Int,
        serviceId: Int,
        name: String,
        tvId: Int,
        prefix: String
    ) {
        synchronized(locker) {
            DTVCheckinData.addChannelViewed(channelNumber, duration, serviceId)
            DTVCheckinData.addChannelInfo(channelNumber, name, tvId, prefix)
        }
    }

    /**
     * The parameters take name before channelNumber, but DTVCheckinData.addChannelInfo takes
     * channelNumber first. Both are Strings, so callers that swap them still compile.
     */
    @JvmStatic
    fun sendChannelInfo(
        name: String,
        channelNumber: String,
        tvId: Int,
        prefix: String
    ) {
        synchronized(locker) {
            DTVCheckinData.addChannelInfo(channelNumber, name, tvId, prefix)
        }
    }

    @JvmStatic
    fun sendScan(channels: Int, digitalChannels: Int, analogChannels: Int) {
        synchronized(locker) {
            DTVCheckinData.addScan(channels, digitalChannels, analogChannels)
        }
    }

    @JvmStatic
    fun sendRecording() {
        synchronized(locker) {
            DTVCheckinData.addRecording()
        }
    }

    @JvmStatic
    fun sendScheduling() {
        synchronized(locker) {
            DTVCheckinData.addScheduling()
        }
    }

    @JvmStatic
    fun sendSchedulingPlay() {
        synchronized(locker) {
            DTVCheckinData.addSchedulingPlay()
        }
    }

    @JvmStatic
    fun audioRouteChanged(device: AudioDevice) {
        synchronized(locker) {
            audioTracker.routeChanged(device)
        }
    }

    @JvmStatic
    fun orientationChanged(orientation: CheckinOrientation) {
        synchronized(locker) {
            orientationTracker.orientationChanged(orientation)
        }
    }

    /**
     * This is a plain assignment, so the last theme set before the data is read is the one kept.
     */
    @JvmStatic
    fun setTheme(theme: CheckinTheme) {
        synchronized(locker) {
            DTVCheckinData.theme = theme
        }
    }

    @JvmStatic
    fun addRecordingPlay() {
        synchronized(locker) {
            DTVCheckinData.addPlay()
        }
    }

    @JvmStatic
    fun addRename() {
        synchronized(locker) {
            DTVCheckinData.addRename()
        }
    }

    @JvmStatic
    fun addLoadChannelList() {
        synchronized(locker) {
            DTVCheckinData.addLoadChannelList()
        }
    }

    @JvmStatic
    fun addSleepTimer() {
        synchronized(locker) {
            DTVCheckinData.addSleepTimer()
        }
    }

    @JvmStatic
    fun addFavoritesNavigation() {
        synchronized(locker) {
            DTVCheckinData.addFavoritesNavigation()
        }
    }

    @JvmStatic
    fun addStreamingTab() {
        synchronized(locker) {
            DTVCheckinData.addStreamingTab()
        }
    }

    @JvmStatic
    fun addStreamingOpen() {
        synchronized(locker) {
            DTVCheckinData.addStreamingOpen()
        }
    }

    @JvmStatic
    fun addStreamingExternalPlay() {
        synchronized(locker) {
            DTVCheckinData.addStreamingExternalPlay()
        }
    }

    /**
     * The trackers are reset before the service start. Calls on other threads wait on the lock
     * until the intent has been handed to the system. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and later, and there the started service must call
     * startForeground soon after.
     */
    @JvmStatic
    fun publishSession(context: Context) {
        synchronized(locker) {
            audioTracker.reset()
            orientationTracker.reset()
            muteTracker.reset()
            channelTracker.reset()
            volumeGestureTracker.reset()
            brightnessGestureTracker.reset()

            val intent = Intent(context, DTVCheckinService::class.java)
            intent.action = "SESSION"
            ContextCompat.startForegroundService(context, intent)
        }
    }

    // Suffix: "D" for non-HD, "O" for multicast, "H" for the HD service, otherwise the 1-based service index
    @JvmStatic
    fun getChannelNumber(serviceId: Int, majorId: Int, multicast: Boolean, hd: Boolean): String {
        // Order decides the result. hd false always gives "D", even when multicast is true.
        // Examples: (2, 7, false, true) gives "7.3", (0, 7, false, true) gives "7.H", (0, 7, true,
        // true) gives "7.O", and (5, 7, true, false) gives "7.D".
        val subChannel = when {
            !hd -> "D"
            multicast -> "O"
            serviceId != HD_SERVICE_ID -> (serviceId + 1).toString()
            else -> "H"
        }
        return "$majorId." + subChannel
    }

    /**
     * This and the following expression-bodied members return whatever the call inside
     * synchronized returns, with the return type inferred from that call.
     */
    @JvmStatic
    fun addGestureTooltipCount() =
        synchronized(locker) {
            DTVCheckinData.addGestureTooltipCount()
        }

    @JvmStatic
    fun addGestureNotNowCount() =
        synchronized(locker) {
            DTVCheckinData.addGestureNotNowCount()
        }

    @JvmStatic
    fun addGestureTryIt() =
        synchronized(locker) {
            DTVCheckinData.addGestureTryIt()
        }

    @JvmStatic
    fun addGestureTutorialFinished() =
        synchronized(locker) {
            DTVCheckinData.addGestureTutorialFinished()
        }

    @JvmStatic
    fun addGestureTutorialTime(time: Long) =
        synchronized(locker) {
            DTVCheckinData.addGestureTutorialTime(time)
        }

    /**
     * The arguments reach the tracker in reverse order, with gestureActivated first.
     */
    @JvmStatic
    fun addChannelChange(channelChanged: CheckinChannelChange, gestureActivated: Int) =
        synchronized(locker) {
            channelTracker.channelChanged(gestureActivated, channelChanged)
        }

    @JvmStatic
    fun addMuteChange(muteChanged: CheckinMuteChange) =
        synchronized(locker) {
            muteTracker.muted(muteChanged)
        }

    /**
     * This takes no argument and feeds the same mute tracker as addMuteChange, so both share that
     * tracker's state.
     */
    @JvmStatic
    fun unmuteByKey() =
        synchronized(locker) {
            muteTracker.unmuteByKey()
        }

    /**
     * Only the brightness tracker is updated here. How a change is counted as up or down is left
     * to that tracker and its two callbacks.
     */
    @JvmStatic
    fun addBrightnessChange(changed: CheckinBrightnessChange) =
        synchronized(locker) {
            brightnessGestureTracker.brightnessGestureChanged(changed)
        }

    /**
     * This mirrors addBrightnessChange: each volume gesture goes to the volume tracker, whose
     * callbacks record up or down counts.
     */
    @JvmStatic
    fun addVolumeChange(changed: CheckinVolumeChange) =
        synchronized(locker) {
            volumeGestureTracker.volumeGestureChanged(changed)
        }
}
