/*
 * A settings switch for the volume gesture, persisted through DTVPreference and shown off and
 * disabled whenever TalkbackWatcher reports talkback on. Calls must follow initialize, then use,
 * then shutdown: initialize stores the context and starts the watcher, and shutdown stops it.
 */
package com.motorola.dtv.activity.player.customsettings.model.base

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.motorola.dtv.R
import com.motorola.dtv.activity.player.TalkbackWatcher
import com.motorola.dtv.activity.player.customsettings.model.settings.SwitchSettingsItem
import com.motorola.dtv.util.DTVPreference

class GestureVolumeSwitchSettings : SwitchSettingsItem(R.string.settings_gesture_volume_switch, R.string.settings_gesture_volume_description),
    TalkbackWatcher.TalkbackWatcherListener {
    private lateinit var context: Context
    private val talkbackWatcher = TalkbackWatcher()
    /**
     * The switch is flipped first and then its new state is written, keeping the view and the
     * stored flag in step.
     */
    override fun setAction(context: Context, fragmentManager: FragmentManager) {
        mSwitchView.toggle()
        DTVPreference.setVolumeGestureSwitch(context, mSwitchView.isChecked)
        onChanged()
    }

    override fun getIsChecked(context: Context): Boolean {
        // Talkback hides the stored value behind false without changing it, so turning talkback
        // off brings back the saved setting.
        return if (talkbackWatcher.talkbackEnabled) false else DTVPreference.getVolumeGestureSwitch(context)
    }

    override fun initialize(context: Context) {
        this.context = context.applicationContext
        talkbackWatcher.init(context, this)
    }

    override fun shutdown(context: Context) {
        talkbackWatcher.shutdown(context)
    }

    override fun isEnabled(context: Context): Boolean {
        return if (talkbackWatcher.talkbackEnabled) false else true
    }

    override fun onTalkbackChanged(enabled: Boolean) {
        // The enabled flag is ignored; updateView is called with the stored application context.
        updateView(context)
    }

    override fun canShow(context: Context): Boolean {
        return true
    }
}
