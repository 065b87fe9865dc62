/*
 * Reads and writes the TV app's user settings and discovery counters as key-value pairs in Android
 * SharedPreferences, with one static getter and setter per key. Every key lives in the app's
 * default preference file except the HD-support flag, which sits in a separate file named by
 * SHARED_PREF_NO_BACKUP_NAME. The auto-switch and high-quality-recording getters use that flag as
 * their default, and setSupportsHD(false) also writes auto switch off. The discovery counters use
 * -1 as a "seen" mark that stops further counting, and clearSettings wipes the default file,
 * rewrites a chosen set of keys and keeps only the current channel id. Setters use apply(), so the
 * new value is visible in memory at once and reaches disk later.
 */
package com.motorola.dtv.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.dtv.activity.player.customsettings.model.base.StorageSettings;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.storage.StorageController;

/**
 * Holds no state of its own; each call fetches the preference object from the given Context, so
 * any component with a Context can read or write the same entries.
 */
public class DTVPreference {

    /**
     * These strings are what get stored on disk, so changing one orphans values saved under the
     * old string; the Java constant names can be renamed freely.
     */
    private static final String AUTO_SWITCH = "auto_switch";
    private static final String BATTERY_LIMIT = "battery_limit";
    private static final String CHANNEL_ID = "channel_id";
    private static final String LAST_ALARM_ID = "last_alarm_id";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_ENABLE = "password_enable";
    private static final String PRESET_ID = "preset_id";
    /**
     * Name of the second preference file, used only by the SUPPORTS_HD getter, setter and
     * isSupportsHDSet; clearSettings does not touch this file.
     */
    private static final String SHARED_PREF_NO_BACKUP_NAME = "no_backup_pref";
    private static final String SUPPORTS_HD = "supports_hd";
    private static final String IMPROVEMENT = "improvement";

    /**
     * Public keys are visible to other classes; changing their strings affects saved data in the
     * same way as the private ones.
     */
    public static final String AGE = "age";
    public static final String BATTERY_LIMIT_OPTION = "battery_limit_option";
    public static final String CAPTION = "caption";
    public static final String INTERACTIVE_SERVICE = "interactive_service";
    public static final String PARENTAL_RATING = "parental_rating";
    public static final String SCREEN_RATIO = "screen_ratio";
    public static final String SLEEP_TIMER = "sleep_timer";
    public static final String SLEEP_TIMER_OPTION = "sleep_timer_option";
    public static final String STORE_LOCATION = "store_location";
    public static final String DARK_THEME = "dark_theme";
    private static final String ANTENNA_UNPLUGGED = "antenna_unplugged";
    private static final String SCHEDULE_WARNING = "schedule_warning";

    /**
     * Returns a boxed Boolean, though the value is never null here because a false default is
     * supplied.
     */
    public static Boolean getCaption(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(CAPTION, false);

    }

    public static void setCaption(Context context, boolean hasCaption) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(CAPTION, hasCaption);
        editor.apply();

    }

    /**
     * The value is a ScreenRatio ordinal, and an absent key gives DEFAULT's ordinal, 2. Stored
     * numbers follow the enum's declaration order, so reordering ScreenRatio changes the meaning
     * of values already saved.
     */
    public static int getScreenRatio(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                SCREEN_RATIO,
                ScreenRatio.DEFAULT.ordinal());

    }

    /**
     * Any int is accepted with no range check; callers must pass a ScreenRatio ordinal so that
     * readers of getScreenRatio can map it back.
     */
    public static void setScreenRatio(Context context, int ratio) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SCREEN_RATIO, ratio);
        editor.apply();

    }

    /**
     * The option and the timer value are separate keys; clearSettings writes SLEEP_TIMER back to 0
     * and leaves this one to the clear, after which this default also gives 0.
     */
    public static int getSleepTimerOption(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                SLEEP_TIMER_OPTION,
                0);

    }

    public static void setSleepTimerOption(Context context, int sleepOption) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(SLEEP_TIMER_OPTION, sleepOption);
        editor.apply();

    }

    public static void setSleepTimer(Context context, int sleepTimer) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(SLEEP_TIMER, sleepTimer);
        editor.apply();

    }

    public static int getSleepTimer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                SLEEP_TIMER, 0);
    }

    /**
     * Defaults to true, so after clearSettings, which does not rewrite this key, the interactive
     * service reads as enabled.
     */
    public static boolean getInteractiveService(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(INTERACTIVE_SERVICE, true);
    }

    public static void setInteractiveService(Context context,
            boolean isInteractiveServiceSelected) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(INTERACTIVE_SERVICE, isInteractiveServiceSelected);
        editor.apply();

    }

    /**
     * The default argument is computed on every call, even when a value is stored, so
     * StorageController is asked about the SD card each time. With nothing stored, a mounted card
     * gives EXTERNAL_MEMORY and no card gives PHONE, so the result can change between calls as
     * cards come and go.
     */
    public static int getStoreLocation(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                STORE_LOCATION,
                StorageController.getInstance().isSDCardMounted(context) ? StorageSettings.EXTERNAL_MEMORY
                        : StorageSettings.PHONE);

    }

    public static void setStoreLocation(Context context, int location) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(STORE_LOCATION, location);
        editor.apply();

    }

    public static boolean getParentalRating(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PARENTAL_RATING, false);
    }

    public static void setParentalRating(Context context,
            boolean isParentalRating) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(PARENTAL_RATING, isParentalRating);
        editor.apply();

    }

    public static int getAge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                AGE, 0);
    }

    public static void setAge(Context context, int age) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(AGE, age);
        editor.apply();

    }

    public static boolean getPasswordEnable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PASSWORD_ENABLE, false);
    }

    public static void setPasswordEnable(Context context, boolean enable) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(PASSWORD_ENABLE, enable);
        editor.apply();

    }

    /**
     * Returns null when no value has been stored, including after clearSettings, so callers must
     * handle null before comparing.
     */
    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PASSWORD, null);
    }

    /**
     * Passing null removes the key, as SharedPreferences.Editor.putString defines for a null
     * value.
     */
    public static void setPassword(Context context, String password) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PASSWORD, password);
        editor.apply();

    }

    public static void setBatteryLimitOption(Context context,
            int batteryLimitOption) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(BATTERY_LIMIT_OPTION, batteryLimitOption);
        editor.apply();

    }

    /**
     * Like the sleep timer, the option and the limit use two keys; only BATTERY_LIMIT is rewritten
     * by clearSettings, and this one falls back to 0 after the clear.
     */
    public static int getBatteryLimitOption(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                BATTERY_LIMIT_OPTION, 0);

    }

    public static int getBatteryLimit(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                BATTERY_LIMIT, 0);
    }

    public static void setBatteryLimit(Context context, int batteryLimit) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(BATTERY_LIMIT, batteryLimit);
        editor.apply();

    }

    /**
     * Defaults to true, so the setting reads as on until it is set false; clearSettings removes
     * any stored value and restores that default.
     */
    public static boolean getImprovement(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                IMPROVEMENT, true);

    }

    public static void setImprovement(Context context, boolean improvement) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(IMPROVEMENT, improvement);
        editor.apply();

    }

    /**
     * -1 means no channel has been saved; clearSettings carries the stored value, or this same -1,
     * across the wipe.
     */
    public static int getChannelId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                CHANNEL_ID, -1);
    }

    public static void setChannelId(Context context, int channelId) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(CHANNEL_ID, channelId);
        editor.apply();

    }

    public static int getPresetId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                PRESET_ID, 0);
    }

    /**
     * Writes the preset, then asks ServiceDBHelper for the current count and caches it through
     * setServicesCount, so the next getServicesCount reads it from preferences instead of the
     * database.
     */
    public static void setPresetId(Context context, int PresetId) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(PRESET_ID, PresetId);
        editor.apply();

        setServicesCount(context,
                ServiceDBHelper.getInstance().getServicesCount(context));
    }

    /**
     * -1 means no alarm id is stored; clearSettings returns it to -1 by removing the key.
     */
    public static int getLastAlarmId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                LAST_ALARM_ID, -1);

    }

    public static void setLastAlarmId(Context context, int lastAlarmId) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(LAST_ALARM_ID, lastAlarmId);
        editor.apply();

    }

    public static void setScheduleWarning(Context context, boolean showWarning) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(SCHEDULE_WARNING, showWarning);
        editor.apply();

    }

    /**
     * Defaults to false; clearSettings writes false explicitly, matching the default.
     */
    public static boolean getScheduleWarning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SCHEDULE_WARNING, false);
    }

    /**
     * The parameter value is stored directly as the antenna-unplugged flag, so what is passed here
     * is exactly what checkAntennaUnplugged returns.
     */
    public static void setAntennaCheck(Context context, boolean erase) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(ANTENNA_UNPLUGGED, erase);
        editor.apply();
    }

    /**
     * Returns true when nothing is stored, including after clearSettings, which removes this key.
     */
    public static boolean checkAntennaUnplugged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ANTENNA_UNPLUGGED, true);
    }

    /**
     * Reads the channel id before clearing so that it survives. The Editor runs clear() before any
     * puts in the same batch, so every put below lands after the wipe whatever the call order.
     * Keys not rewritten here, such as password, age, interactive service or services count, fall
     * back to their getters' defaults. Example: channel 7 stored, a password set, dark theme on;
     * afterwards the channel is 7, getPassword returns null and isDarkTheme returns false.
     */
    public static void clearSettings(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        int channelId;
        // -1 when no channel was saved, which is then stored explicitly and matches the getter's
        // default.
        channelId = settings.getInt(CHANNEL_ID, -1);

        editor = editor.clear();

        editor.putInt(CHANNEL_ID, channelId);
        editor.putBoolean(CAPTION, false);
        editor.putInt(SCREEN_RATIO, ScreenRatio.DEFAULT.ordinal());
        editor.putInt(SLEEP_TIMER, 0);
        editor.putInt(BATTERY_LIMIT, 0);
        // These keys are declared further down; a method body may refer to static fields
        // regardless of where they are declared.
        editor.putBoolean(SKIP_EXIT_DIALOG, false);
        editor.putBoolean(DISCOVERY_FAVORITES_BUTTON, true);
        // Resetting the discovery counters to 0 also removes any -1 seen mark, so each counter can
        // count up again.
        editor.putInt(KEY_DISCOVERY_STREAM_DISPLAY_COUNTER, 0);
        editor.putInt(KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, 0);
        editor.putInt(KEY_DISCOVERY_GESTURE_COUNTER, 0);
        editor.putInt(KEY_DISCOVERY_GESTURE_NEW_USER, 0);
        editor.putInt(KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, 0);
        editor.putInt(KEY_2PHASE_ONLY_GESTURE_DISCOVERY_SHOW, 0);
        editor.putBoolean(SCHEDULE_WARNING, false);
        // The HD flag comes from the separate file, which clear() leaves alone, so auto switch
        // comes back on only when that flag is true.
        editor.putBoolean(AUTO_SWITCH, getSupportsHD(context));
        editor.putBoolean(DARK_THEME, false);
        editor.putBoolean(PARENTAL_RATING, false);
        editor.apply();
    }

    /**
     * With nothing stored the value follows getSupportsHD, which itself defaults to true; once a
     * value is written by setAutoSwitch, setSupportsHD(false) or clearSettings, the stored value
     * wins.
     */
    public static boolean getAutoSwitch(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(
                        AUTO_SWITCH, getSupportsHD(context));

    }

    public static void setAutoSwitch(Context context, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AUTO_SWITCH, value);
        editor.apply();
    }

    /**
     * Read from the separate file, so clearSettings never resets it; it defaults to true, so
     * isSupportsHDSet is the way to tell a stored true from no value.
     */
    public static boolean getSupportsHD(Context context) {
        return context.getSharedPreferences(
                SHARED_PREF_NO_BACKUP_NAME,
                Context.MODE_PRIVATE).getBoolean(
                SUPPORTS_HD, true);

    }

    /**
     * Passing false also forces auto switch off in the default file, since getAutoSwitch would
     * otherwise keep an earlier stored true; passing true leaves auto switch as it is.
     * High-quality recording is not touched, so a value stored there remains when HD is turned
     * off.
     */
    public static void setSupportsHD(Context context, boolean value) {

        SharedPreferences settings = context.getSharedPreferences(
                SHARED_PREF_NO_BACKUP_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SUPPORTS_HD, value);
        editor.apply();
        if (!value) {
            // auto switch is read from the default preferences
            setAutoSwitch(context, false);
        }
    }

    /**
     * The key string is "power_button_avoid_dialog", shared with setSkipDialogOnExit below; the
     * getter and setter names differ but address the same entry.
     */
    public static boolean getSkipExitDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                SKIP_EXIT_DIALOG, false);
    }

    public static void setSkipDialogOnExit(Context context, boolean value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(SKIP_EXIT_DIALOG, value);
        editor.apply();
    }

    /**
     * Threshold for the stream discovery: shouldShowStreamDiscovery turns true once the counter
     * reaches this value.
     */
    private static final int MIN_STREAM_COUNTER_BEFORE_SHOW = 5;

    private static final String DISCOVERY_FAVORITES_BUTTON = "discovery_favorites_button";

    private static final String KEY_DISCOVERY_STREAM_DISPLAY_COUNTER = "discovery_stream_display_counter";

    private static final String SKIP_EXIT_DIALOG = "power_button_avoid_dialog";

    public static boolean getDiscoveryFavoritesButton(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                DISCOVERY_FAVORITES_BUTTON, true);
    }

    public static void setDiscoveryFavoritesButton(Context context, boolean value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(DISCOVERY_FAVORITES_BUTTON, value);
        editor.apply();
    }

    /**
     * The counter rises from 0 through updateShouldShowStreamDiscoveryCounter, so after five
     * updates it is 5 and this returns true. setSawStreamDiscovery stores -1, which is below the
     * threshold, so this stays false until clearSettings resets the counter to 0.
     */
    public static boolean shouldShowStreamDiscovery(Context context) {
        int streamDisplayCounter = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_STREAM_DISPLAY_COUNTER, 0);
        return streamDisplayCounter >= MIN_STREAM_COUNTER_BEFORE_SHOW;
    }

    public static void updateShouldShowStreamDiscoveryCounter(Context context) {
        SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);

        // -1 is the seen mark; the guard keeps it from being incremented to 0, which would restart
        // the count.
        int streamDisplayCounter = settings.getInt(KEY_DISCOVERY_STREAM_DISPLAY_COUNTER, 0);
        if (streamDisplayCounter != -1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_DISCOVERY_STREAM_DISPLAY_COUNTER, streamDisplayCounter + 1).apply();
        }
    }

    public static void setSawStreamDiscovery(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        settings.edit().putInt(KEY_DISCOVERY_STREAM_DISPLAY_COUNTER, -1).apply();
    }

    private static final String KEY_DISCOVERY_SCAN_DISPLAY_COUNTER = "discovery_scan_display_counter";

    /**
     * Same counting scheme as the stream discovery, with -1 freezing the counter.
     */
    public static void updateShouldShowScanDiscoveryCounter(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        int scanDisplayCounter = settings.getInt(KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, 0);
        if (scanDisplayCounter != -1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, scanDisplayCounter + 1).apply();
        }
    }

    public static void setSawScanDiscovery(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        settings.edit().putInt(KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, -1).apply();
    }

    /**
     * True after the first counted scan; both the initial 0 and the -1 from setSawScanDiscovery
     * give false.
     */
    public static boolean shouldShowScanDiscovery(Context context) {
        int scanDisplayCounter = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, 0);
        // minimum scan should be executed is 1
        return scanDisplayCounter >= 1;
    }

    /**
     * Returns the raw counter, so callers may see -1 as well as a count.
     */
    public static int getScanDiscoveryValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_SCAN_DISPLAY_COUNTER, 0);
    }

    private static final String KEY_DISCOVERY_GESTURE_COUNTER = "discovery_gesture_counter";

    private static final String KEY_DISCOVERY_GESTURE_NEW_USER = "discovery_gesture_new_user";

    private static final String KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER = "discovery_gesture_not_now_counter";

    /**
     * Stores the given int as is; getGestureDiscoveryUser treats only the value 1 differently.
     */
    public static void setGestureDiscoveryUser(Context context, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putInt(KEY_DISCOVERY_GESTURE_NEW_USER, value).apply();
    }

    public static int getGestureDiscoveryUserValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_GESTURE_NEW_USER, 0);
    }

    /**
     * True for any stored value other than 1, including the default 0, so a user counts as new
     * until 1 is written.
     */
    public static boolean getGestureDiscoveryUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_GESTURE_NEW_USER, 0) != 1;
    }

    /**
     * Increments the gesture counter unless it holds -1. setSawGestureDiscovery writes -1 only to
     * the not-now counter, and within this class this counter is set back only by clearSettings,
     * to 0.
     */
    public static void setGestureDiscoveryCount(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        int gestureCounter = settings.getInt(KEY_DISCOVERY_GESTURE_COUNTER, 0);
        if (gestureCounter != -1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_DISCOVERY_GESTURE_COUNTER, gestureCounter + 1).apply();
        }
    }

    public static int getGestureDiscoveryCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_GESTURE_COUNTER, 0);
    }

    /**
     * Same guard as the other counters: once setSawGestureDiscovery has stored -1, further calls
     * leave it at -1.
     */
    public static void setGestureDiscoveryNotNowCount(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        int gestureCounter = settings.getInt(KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, 0);
        if (gestureCounter != -1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, gestureCounter + 1).apply();
        }
    }

    /**
     * Writing 0 also clears a -1 mark, so counting restarts with the next
     * setGestureDiscoveryNotNowCount call.
     */
    public static void resetGestureDiscoveryNotNowCount(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, 0)
                .apply();
    }

    public static int getGestureDiscoveryNotNowCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, 0);
    }

    public static void setSawGestureDiscovery(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        settings.edit().putInt(KEY_DISCOVERY_GESTURE_NOT_NOW_COUNTER, -1).apply();
    }

    /**
     * Tells "never written" apart from a stored value, which getSupportsHD cannot do because it
     * returns true both when unset and when true is stored.
     */
    public static boolean isSupportsHDSet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                SHARED_PREF_NO_BACKUP_NAME,
                Context.MODE_PRIVATE);

        return settings.contains(SUPPORTS_HD);
    }

    private static final String SERVICES_COUNT = "services_count";

    /**
     * A stored -1, or no value, means nothing is cached; the count then comes from ServiceDBHelper
     * on every call, because the result is returned but not written back. Only setServicesCount,
     * called directly or through setPresetId, fills the cache, and clearSettings empties it. The
     * int widens to long on return.
     */
    public static long getServicesCount(Context context) {
        int services_count = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                SERVICES_COUNT, -1);

        if (services_count == -1) {
            services_count =
                    ServiceDBHelper.getInstance().getServicesCount(context);
        }

        return services_count;
    }

    public static void setServicesCount(Context context, int servicesCount) {
        SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SERVICES_COUNT, servicesCount);
        editor.apply();
    }

    /**
     * Defaults to false, which clearSettings also writes explicitly.
     */
    public static boolean isDarkTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(DARK_THEME, false);
    }

    public static void setDarkTheme(Context context, boolean isDark) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(DARK_THEME, isDark);
        editor.apply();

    }

    private static final String HIGH_QUALITY_RECORDING = "high_quality_recording";

    /**
     * The default follows getSupportsHD only while no value is stored; setSupportsHD(false) does
     * not rewrite this key.
     */
    public static boolean isHighQualityRecording(
            Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(HIGH_QUALITY_RECORDING, getSupportsHD(context));
    }

    public static void setHighQualityRecording(Context context,
            boolean value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(HIGH_QUALITY_RECORDING, value);
        editor.apply();
    }

    private static final String GESTURE_SWIPE_SWITCH = "gesture_swipe_switch";

    /**
     * Each gesture switch defaults to true, so gestures are on until turned off; clearSettings
     * removes stored values and brings that default back.
     */
    public static boolean getSwipeGestureSwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                GESTURE_SWIPE_SWITCH, true);

    }

    public static void setSwipeGestureSwitch(Context context, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(GESTURE_SWIPE_SWITCH, value);
        editor.apply();

    }

    private static final String GESTURE_MUTE_SWITCH = "gesture_mute_switch";

    public static boolean getMuteGestureSwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                GESTURE_MUTE_SWITCH, true);

    }

    public static void setMuteGestureSwitch(Context context, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(GESTURE_MUTE_SWITCH, value);
        editor.apply();

    }

    private static final String GESTURE_VOLUME_SWITCH = "gesture_volume_switch";

    public static boolean getVolumeGestureSwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                GESTURE_VOLUME_SWITCH, true);

    }

    public static void setVolumeGestureSwitch(Context context, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(GESTURE_VOLUME_SWITCH, value);
        editor.apply();
    }

    private static final String GESTURE_BRIGHT_SWITCH = "gesture_brightness_switch";

    public static boolean getBrightnessGestureSwitch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                GESTURE_BRIGHT_SWITCH, true);

    }

    public static void setBrightnessGestureSwitch(Context context, boolean value) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(GESTURE_BRIGHT_SWITCH, value);
        editor.apply();

    }

    private static final String KEY_BRIGHT_VALUE = "bright_level";

    /**
     * -1 means no level has been saved; callers must check for it before using the value as a
     * brightness level.
     */
    public static float getBrightnessValue(
            Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getFloat(KEY_BRIGHT_VALUE, -1);
    }

    public static void setBrightnessValue(Context context, float level) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = settings.edit();

        editor.putFloat(KEY_BRIGHT_VALUE, level);
        editor.apply();
    }

    /**
     * Stored as an int that clearSettings resets to 0, which is also the getter's default.
     */
    private static final String KEY_2PHASE_ONLY_GESTURE_DISCOVERY_SHOW = "discovery_gesture_2nd_show";

    /**
     * Stores the given value as is, with no range check.
     */
    public static void setShowGesturePhase2Discovery(Context context, int showAtN) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_2PHASE_ONLY_GESTURE_DISCOVERY_SHOW, showAtN);
        editor.apply();
    }

    public static int getShowGesture2PhaseDiscovery(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                KEY_2PHASE_ONLY_GESTURE_DISCOVERY_SHOW,
                0);
    }

    /**
     * Values are persisted by ordinal through setScreenRatio and getScreenRatio, so new constants
     * belong at the end; inserting or reordering would remap saved settings.
     */
    public enum ScreenRatio {
        RATIO_16_BY_9,
        RATIO_4_BY_3,
        DEFAULT,
        ZOOM,
        WIDE

    }

}
