package com.motorola.dtv.checkin

import com.motorola.dtv.checkin.model.ChannelInfo
import com.motorola.dtv.checkin.model.ChannelViewed
import com.motorola.dtv.checkin.model.CheckinScan
import com.motorola.dtv.checkin.model.CheckinTheme
import com.motorola.dtv.util.Logger

/**
 * Singleton class that stores HmTV data to be sent (check-in) for MetricsWIT.
 *
 * @property theme HmTV current theme.
 */
object DTVCheckinData {
    private val TAG = Logger.getTag()

    const val MIN_DURATION = 60000
    const val LIST_SEPARATOR = ","

    /**
     * Counters can only be changed through the add* methods and clearData(). Each one is a plain
     * Int and simply wraps on overflow.
     */
    var playCount: Int = 0
        private set
    var renameCount: Int = 0
        private set

    var loadChannelListCount = 0
        private set
    var sleepTimerCount = 0
        private set
    var favoritesNavCount = 0
        private set
    var streamingTabCount = 0
        private set
    var streamingStartCount = 0
        private set
    var streamingExternalCount = 0
        private set

    var gestureTooltipCount = 0
        private set
    var gestureNotNowCount = 0
        private set
    var gestureTryCount = 0
        private set
    var gestureFinishedCount = 0
        private set
    var gestureTutorialTime = 0L
        private set
    var gestureChannelChangeRollback = 0
        private set
    var gestureMuteChangeRollback = 0
        private set

    var channelChgGesture = 0
        private set
    var channelChgSpinner = 0
        private set
    var channelChgList = 0
        private set
    var channelChgArrowP = 0
        private set
    var channelChgArrowL = 0
        private set
    var channelChgPip = 0
        private set
    var channelChgNotification = 0
        private set

    var muteChgGestureP = 0
        private set
    var muteChgGestureL = 0
        private set
    var muteChgMenu = 0
        private set
    var muteChgPip = 0
        private set
    var muteChgNotification = 0
        private set

    var volumeChgGestureU = 0
        private set
    var volumeChgGestureD = 0
        private set

    var brightnessChgGestureU = 0
        private set
    var brightnessChgGestureD = 0
        private set

    /**
     * These lists are exposed as mutable and are cleared in place by clearData(), so a caller
     * holding a reference sees them emptied.
     */
    val listChannelInfo: MutableList<ChannelInfo> = mutableListOf()
    val listChannelViewed: MutableList<ChannelViewed> = mutableListOf()
    val listScans: MutableList<CheckinScan> = mutableListOf()

    var theme: CheckinTheme? = null
        set(value) {
            // Only a change to a non-null theme is logged. The assignment below always happens, so
            // setting null, as clearData() does, is silent.
            if (value != field) {
                value?.let {
                    Logger.d(TAG) { "Theme set: $value" }
                }
            }
            field = value
        }
    var recordingCount: Int = 0
        private set

    var schedulingCount: Int = 0
        private set
    var schedulingPlayCount: Int = 0
        private set

    var speakerTime: Long = 0L
        private set
    var headsetTime: Long = 0L
        private set
    var bluetoothTime: Long = 0L
        private set

    var portraitTime: Long = 0L
        private set
    var landscapeTime: Long = 0L
        private set
    var pipTime: Long = 0L
        private set

    /**
     * Add channel info for checkin.
     *
     * @param channelNumber Channel number.
     * @param name Channel name.
     * @param areaCode Area code.
     * @param prefix Prefix.
     */
    fun addChannelInfo(channelNumber: String, name: String, areaCode: Int, prefix: String) {
        // Commas are removed so that a name cannot add fields if entries are later joined with
        // LIST_SEPARATOR. For example, "TV, Um" is stored as "TV Um".
        val tempName = name.replace(LIST_SEPARATOR, "")

        // This logs before validation, so entries that are rejected below still appear in the log.
        Logger.d(TAG) { "Added channel info: (name=${tempName}, number=$channelNumber, areaCode=$areaCode, prefix=$prefix)" }

        // The check runs after stripping, so a name made only of commas becomes empty and is
        // dropped.
        if (tempName.isNotEmpty() && channelNumber.isNotEmpty()) {
            val channelInfo = ChannelInfo(tempName, channelNumber, areaCode, prefix)
            // Duplicates are skipped based on ChannelInfo equality, so the same channel reported
            // again adds nothing.
            if (!listChannelInfo.contains(channelInfo)) {
                listChannelInfo.add(channelInfo)
            }
        }
    }

    /**
     * Add channel usage for checkin.
     *
     * @param channelNumber Channel number.
     * @param duration Duration of viewing.
     * @param freezeCount Number of times there was a freeze.
     */
    fun addChannelViewed(channelNumber: String, duration: Int, freezeCount: Int) {
        Logger.d(TAG) { "Added channel viewed: (number=$channelNumber, duration=$duration, freezeCount=$freezeCount)" }
        if (channelNumber.isNotEmpty()) {
            // The check is strict: a duration of exactly 60000 is dropped and 60001 is kept. Views
            // are never merged, so the same channel viewed twice gives two entries.
            if (duration > MIN_DURATION) {
                listChannelViewed.add(ChannelViewed(channelNumber, duration, freezeCount))
            }
        }
    }

    /**
     * Add scan data for checkin.
     *
     * @param oneSeg Number of channel ONE SEG found.
     * @param sd Number of channels SD found.
     * @param hd Number of channels HD found.
     */
    fun addScan(oneSeg: Int, sd: Int, hd: Int) {
        Logger.d(TAG) { "Added scan: (oneSeg=$oneSeg, sd=$sd, hd=$hd)" }
        // Every scan is appended without validation, including one that found no channels.
        listScans.add(CheckinScan(oneSeg, sd, hd))
    }

    /**
     * Add recording for checkin.
     */
    fun addRecording() {
        Logger.d(TAG) { "Added recording" }
        recordingCount++
    }

    /**
     * Add scheduling for checkin.
     */
    fun addScheduling() {
        Logger.d(TAG) { "Added scheduling" }
        schedulingCount++
    }

    /**
     * Add scheduling action for checkin.
     */
    fun addSchedulingPlay() {
        Logger.d(TAG) { "Added play scheduling" }
        schedulingPlayCount++
    }

    /**
     * Add time using speaker for checkin.
     *
     * @param time Elapsed time using speaker.
     */
    fun addSpeakerTime(time: Long) {
        Logger.d(TAG) { "Added speaker time: $time" }
        // No range check is made; the value is added as given, including zero or a negative value.
        speakerTime += time
    }

    /**
     * Add time using headphones for checkin.
     *
     * @param time Elapsed time using headphones.
     */
    fun addHeadsetTime(time: Long) {
        Logger.d(TAG) { "Added headset time: $time" }
        headsetTime += time
    }

    /**
     * Add time using bluetooth for checkin.
     *
     * @param time Elapsed time using bluetooth.
     */
    fun addBluetoothTime(time: Long) {
        Logger.d(TAG) { "Added bluetooth time: $time" }
        bluetoothTime += time
    }

    /**
     * Add time using portrait screen orientation for checkin.
     *
     * @param time Elapsed time using portrait screen orientation.
     */
    fun addPortraitTime(time: Long) {
        Logger.d(TAG) { "Added portrait time: $time" }
        portraitTime += time
    }

    /**
     * Add time using landscape screen orientation for checkin.
     *
     * @param time Elapsed time using landscape screen orientation.
     */
    fun addLandscapeTime(time: Long) {
        Logger.d(TAG) { "Added landscape time: $time" }
        landscapeTime += time
    }

    /**
     * Add time using picture-in-picture for checkin.
     *
     * @param time Elapsed time using picture-in-picture.
     */
    fun addPipTime(time: Long) {
        Logger.d(TAG) { "Added PIP time: $time" }
        pipTime += time
    }

    /**
     * Add recording play for checkin.
     */
    fun addPlay() {
        Logger.d(TAG) { "Added recording played" }
        playCount++
    }

    /**
     * Add rename for checkin.
     */
    fun addRename() {
        Logger.d(TAG) { "Added rename" }
        renameCount++
    }

    /**
     * Add load channel list for checkin.
     */
    fun addLoadChannelList() {
        Logger.d(TAG) { "Added load channel list" }
        loadChannelListCount++
    }

    /**
     * Add sleep timer for checkin.
     */
    fun addSleepTimer() {
        Logger.d(TAG) { "Added sleep timer" }
        sleepTimerCount++
    }

    /**
     * Add navigation by favorites for checkin.
     */
    fun addFavoritesNavigation() {
        Logger.d(TAG) { "Added favorites navigation" }
        favoritesNavCount++
    }

    /**
     * Add Streaming tab usage for checkin.
     */
    fun addStreamingTab() {
        Logger.d(TAG) { "Added streaming tab opened" }
        streamingTabCount++
    }

    /**
     * Add Streaming launch for checkin.
     */
    fun addStreamingOpen() {
        Logger.d(TAG) { "Added streaming app opened" }
        streamingStartCount++
    }

    /**
     * Add external stream play for checkin.
     */
    fun addStreamingExternalPlay() {
        Logger.d(TAG) { "Added streaming external play" }
        streamingExternalCount++
    }

    fun addGestureTooltipCount() {
        Logger.d(TAG) { "Added gesture tooltip count" }
        gestureTooltipCount++
    }

    fun addGestureNotNowCount() {
        Logger.d(TAG) { "Added gesture not now count" }
        gestureNotNowCount++
    }

    fun addGestureTryIt() {
        Logger.d(TAG) { "Added gesture try it" }
        gestureTryCount++
    }

    fun addGestureTutorialFinished() {
        Logger.d(TAG) { "Added gesture tutorial finished" }
        gestureFinishedCount++
    }

    fun addGestureTutorialTime(time: Long) {
        Logger.d(TAG) { "Added gesture tutorial $time" }
        // This replaces the stored time rather than adding to it, so only the last reported
        // tutorial time is kept.
        gestureTutorialTime = time
    }

    fun addGestureChannelBack() {
        Logger.d(TAG) { "Added gesture channel back" }
        gestureChannelChangeRollback++
    }

    fun addGestureMuteBack() {
        Logger.d(TAG) { "Added gesture mute back" }
        gestureMuteChangeRollback++
    }

    fun addChannelChangeByGesture() {
        Logger.d(TAG) { "Added channel change by gesture" }
        channelChgGesture++
    }

    fun addChannelChangeBySpinner() {
        Logger.d(TAG) { "Added channel change by spinner" }
        channelChgSpinner++
    }

    fun addChannelChangeByList() {
        Logger.d(TAG) { "Added channel change by list" }
        channelChgList++
    }

    fun addChannelChangeByArrowPortrait() {
        Logger.d(TAG) { "Added channel change by arrow p" }
        channelChgArrowP++
    }

    fun addChannelChangeByArrowLandscape() {
        Logger.d(TAG) { "Added channel change by arrow l" }
        channelChgArrowL++
    }

    fun addChannelChangeByPip() {
        Logger.d(TAG) { "Added channel change by pip" }
        channelChgPip++
    }

    fun addChannelChangeByNotification() {
        Logger.d(TAG) { "Added channel change by notification" }
        channelChgNotification++
    }

    fun addMutedByGesturePortrait() {
        Logger.d(TAG) { "Added mute by gesture p" }
        muteChgGestureP++
    }

    fun addMutedByGestureLandscape() {
        Logger.d(TAG) { "Added mute by gesture l" }
        muteChgGestureL++
    }

    fun addMutedByMenu() {
        Logger.d(TAG) { "Added mute by menu" }
        muteChgMenu++
    }

    fun addMutedByPip() {
        Logger.d(TAG) { "Added mute by pip" }
        muteChgPip++
    }

    fun addMutedByNotification() {
        Logger.d(TAG) { "Added mute by notification" }
        muteChgNotification++
    }

    fun addVolumeUpByGesture() {
        Logger.d(TAG) { "Added volume changed (up) by gesture" }
        volumeChgGestureU++
    }

    fun addVolumeDownByGesture() {
        Logger.d(TAG) { "Added volume changed (down) by gesture" }
        volumeChgGestureD++
    }

    fun addBrightnessUpByGesture() {
        Logger.d(TAG) { "Added brightness changed (up) by gesture" }
        brightnessChgGestureU++
    }

    fun addBrightnessDownByGesture() {
        Logger.d(TAG) { "Added brightness changed (down) by gesture" }
        brightnessChgGestureD++
    }

    /**
     * Clear all HmTV data for a new checkin.
     */
    fun clearData() {
        // Every field declared above must be reset here, or its value carries over into the next
        // checkin. The order of the resets does not matter.
        recordingCount = 0
        schedulingCount = 0
        schedulingPlayCount = 0

        listChannelViewed.clear()
        listChannelInfo.clear()
        listScans.clear()

        speakerTime = 0L
        headsetTime = 0L
        bluetoothTime = 0L

        portraitTime = 0L
        landscapeTime = 0L
        pipTime = 0L

        // This goes through the theme setter, which logs nothing for null.
        theme = null

        playCount = 0
        renameCount = 0

        loadChannelListCount = 0
        sleepTimerCount = 0
        favoritesNavCount = 0
        streamingTabCount = 0
        streamingStartCount = 0
        streamingExternalCount = 0

        gestureTooltipCount = 0
        gestureNotNowCount = 0
        gestureTryCount = 0
        gestureFinishedCount = 0
        gestureTutorialTime = 0L
        gestureChannelChangeRollback = 0
        gestureMuteChangeRollback = 0

        channelChgGesture = 0
        channelChgSpinner = 0
        channelChgList = 0
        channelChgArrowP = 0
        channelChgArrowL = 0
        channelChgPip = 0
        channelChgNotification = 0

        muteChgGestureP = 0
        muteChgGestureL = 0
        muteChgMenu = 0
        muteChgPip = 0
        muteChgNotification = 0

        volumeChgGestureU = 0
        volumeChgGestureD = 0

        brightnessChgGestureU = 0
        brightnessChgGestureD = 0
    }
}
