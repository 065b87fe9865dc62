/*
 * Works out whether the app should use a dark theme: the theme is dark when the system night mode
 * is on or the "dark_theme" preference is set. init must run first, since it reads both sources
 * and registers this object for preference changes. setUiMode notifies registered listeners only
 * when the combined result flips, while preference changes update isDarkTheme without notifying
 * anyone.
 */
package com.motorola.dtv.util

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.res.Configuration
import android.util.TypedValue
import androidx.preference.PreferenceManager

object ThemeUtils : OnSharedPreferenceChangeListener {
    private val TAG = Logger.getTag()

    @Volatile
    @JvmStatic
    var isDarkTheme: Boolean = false
        private set

    @JvmStatic
    var isSystemDarkMode: Boolean = false
        private set

    private val listeners = mutableSetOf<OnThemeChangeListener>()

    @JvmStatic
    fun init(context: Context) {
        val darkTheme = DTVPreference.isDarkTheme(context)
        // Only UI_MODE_NIGHT_YES counts, so NIGHT_NO and NIGHT_UNDEFINED both give false.
        isSystemDarkMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Example: system night off and preference on gives dark, while system night on gives dark
        // even with the preference off.
        isDarkTheme = isSystemDarkMode || darkTheme
        PreferenceManager.getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(this)
        Logger.d(TAG) { "Current theme on startup is [$isDarkTheme]" }
    }

    @JvmStatic
    @Synchronized
    fun registerOnThemeChangeListener(listener: OnThemeChangeListener) {
        // Because this is a set, registering the same listener twice keeps one entry, so it is
        // notified only once.
        if (listeners.add(listener)) {
            Logger.d(TAG) { "registerOnThemeChangeListener: [$listener] registered" }
        } else {
            Logger.d(TAG) { "registerOnThemeChangeListener: [$listener] already registered" }
        }
    }

    @JvmStatic
    @Synchronized
    fun unregisterOnThemeChangeListener(listener: OnThemeChangeListener) {
        if (listeners.remove(listener)) {
            Logger.d(TAG) { "unregisterOnThemeChangeListener: [$listener] unregistered" }
        } else {
            Logger.d(TAG) { "unregisterOnThemeChangeListener: [$listener] not found" }
        }
    }

    @Synchronized
    private fun notifyThemeChanged() {
        Logger.d(TAG) { "notifyThemeChanged() called" }
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().onSystemThemeChanged()
        }
    }

    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences,
        key: String?
    ) {
        // A null key or any other key leaves the state unchanged.
        if (key == "dark_theme") {
            isDarkTheme = isSystemDarkMode || preferences.getBoolean("dark_theme", false)
        }
    }

    @JvmStatic
    fun setUiMode(context: Context, isSystemDarkMode: Boolean) {
        // A call with an unchanged system flag returns without reading the preference or
        // notifying.
        if (this.isSystemDarkMode != isSystemDarkMode) {
            this.isSystemDarkMode = isSystemDarkMode
            val darkTheme = DTVPreference.isDarkTheme(context)
            val wasDarkTheme = isDarkTheme
            isDarkTheme = isSystemDarkMode || darkTheme
            // Example: with the preference on, turning system night on keeps isDarkTheme true, so
            // no listener is called.
            if (isDarkTheme != wasDarkTheme) {
                notifyThemeChanged()
            }
        }
    }

    @JvmStatic
    fun getResourceFromTheme(context: Context, theme: Int): Int {
        val typedValue = TypedValue()
        // If the attribute doesn't resolve, typedValue keeps its initial data of 0, which is then
        // returned.
        context.theme.resolveAttribute(theme, typedValue, true)
        return typedValue.data
    }

    interface OnThemeChangeListener {
        fun onSystemThemeChanged()
    }
}
