package com.motorola.dtv.util;

import android.content.pm.ActivityInfo;

/**
 * Singleton class for holding public, global variables during the application's lifespan.
 */
public class AppData {

    /**
     * Created eagerly; the constructor is private, so this is the only instance.
     */
    private static final AppData INSTANCE = new AppData();

    /** Is player currently active */
    private boolean mPlayerActive = false;

    /** true if the app/fragment/activity has focus */
    private boolean mAppHasFocus = false;

    /** Saved fixed orientation */
    private int mLockedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /** Foreground service state */
    private boolean mForegroundServiceExecuting = false;

    /** Does the phone support HD channels */
    private boolean mSupportsHD = true;

    /** Is the Migration Service Executing */
    private boolean mMigrationServiceExecuting = false;

    /** Last Event Reminder id */
    private int mLastEventReminderId = -1;

    /*
     * get AppData instance
     */
    public static AppData getInstance() {
        return INSTANCE;
    }

    /*
     * private constructor for Singleton
     */
    private AppData() {

    }

    /*
     * Set player state of active or inactive
     */
    public void setPlayerActive(boolean isActive) {
        // Unsynchronized, unlike the focus accessors; only those two take the instance lock.
        mPlayerActive = isActive;
    }

    /*
     * Return state of player
     */
    public boolean isPlayerActive() {
        return mPlayerActive;
    }

    /*
     * Set whether app has focus
     */
    public synchronized void setAppHasFocus(boolean hasFocus) {
        // Synchronized on the AppData instance, so focus writes are visible to readers on other
        // threads.
        mAppHasFocus = hasFocus;
    }

    /*
     * Return whether app has focus
     */
    public synchronized boolean getAppHasFocus() {
        return mAppHasFocus;
    }

    /*
     * Return the orientation to be fixed
     */
    public int getLockedOrientation() {
        return mLockedOrientation;
    }

    /*
     * Set the orientation to be fixed.
     */
    public void setLockedOrientation(int orientation) {
        // Stays SCREEN_ORIENTATION_UNSPECIFIED until a value is set, meaning no orientation is
        // saved.
        mLockedOrientation = orientation;
    }

    /*
     * Is foreground service executing set to true or false
     */
    public void setForegroundServiceExecuting(boolean executing) {
        mForegroundServiceExecuting = executing;
    }

    /*
     * Returns true if Foreground Service is executing otherwise false
     */
    public boolean isForegroundServiceExecuting() {
        return mForegroundServiceExecuting;
    }

    /*
     * Sets whether the phone should allow HD channels
     */
    public void setSupportsHD(boolean supportHD) {
        // Defaults to true until something sets it, so HD channels are allowed by default.
        mSupportsHD = supportHD;
    }

    /*
     * Returns true if the phone supports showing HD channels.
     */
    public boolean supportsHD() {
        return mSupportsHD;
    }

    /*
     * Sets True or False for the Migration Service
     */
    public void setMigrationServiceExecuting(boolean migrationServiceExecuting) {
        // Plain flag; nothing here prevents two callers from both seeing false and starting.
        mMigrationServiceExecuting = migrationServiceExecuting;
    }

    /*
     * Return Migration Service state.
     */
    public boolean getMigrationServiceExecuting() {
        return mMigrationServiceExecuting;
    }

    /*
     * Store the Last Event Reminder id
     */
    public void setLastEventReminderId(int id) {
        // -1 means no reminder id has been stored yet.
        mLastEventReminderId = id;

    }

    /*
     * Return the last Event Reminder id
     */
    public int getLastEventReminderId() {
        return mLastEventReminderId;
    }
}
