/*
 * Runs the storage migration as a foreground intent service. startMigration launches it with
 * startForegroundService, so onCreate posts the foreground notification at once and marks the
 * migration as executing in AppData. onDestroy clears that mark and removes the notification.
 * onHandleIntent runs on the service's worker thread: it migrates internal storage first, then
 * external storage while a receiver watches for media removal and aborts the helper.
 */
package com.motorola.dtv.service.storage

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.dtv.R
import com.motorola.dtv.service.notification.DTVNotificationChannel
import com.motorola.dtv.service.notification.NotificationId
import com.motorola.dtv.util.AppData
import com.motorola.dtv.util.Logger

/**
 *  Intent service to migrate existing files from the legacy storage locations to the new
 *  recording locations
 */
class StorageMigratorService : IntentService {

    /**
     * One helper per service instance, shared by the worker thread and the receiver.
     */
    private val helper = StorageMigratorHelper()

    private val sdCardEjectedReceiver = object : BroadcastReceiver() {
        // Runs on the main thread while the worker thread is moving files, which is why the
        // helper's abort flag is volatile.
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.i(TAG) { "SD Card ejected, aborting migration" }
            helper.abortMigration()
        }
    }

    constructor() : this("StorageMigratorService")

    constructor(name: String) : super(name)

    override fun onCreate() {
        super.onCreate()
        enterForeground()
        AppData.getInstance().setMigrationServiceExecuting(true)
    }

    override fun onHandleIntent(intent: Intent?) {
        helper.migrateInternal(this)

        // The receiver is registered only around the external pass, so media removal during the
        // internal pass does not abort anything.
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                addDataScheme("file")
                //In case we have other receivers it's a good thing to set the max priority here
                priority = Int.MAX_VALUE
            }
        registerReceiver(sdCardEjectedReceiver, filter)

        helper.migrateExternal(this)

        unregisterReceiver(sdCardEjectedReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppData.getInstance().setMigrationServiceExecuting(false)
        leaveForeground()
    }

    private fun enterForeground() {
        val notification = NotificationCompat.Builder(this, DTVNotificationChannel.LOW)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getText(R.string.notification_storage_migration))
            .setSmallIcon(R.drawable.ic_not_small_icon)
            .build()
        // The platform expects startForeground shortly after a startForegroundService launch, so
        // this is called from onCreate.
        startForeground(NotificationId.STORAGE, notification)
    }

    private fun leaveForeground() {
        // Passing true also removes the notification posted in enterForeground.
        stopForeground(true)
    }

    companion object {
        private const val INTENT = "com.motorola.dtv.START_STORAGE_MIGRATION"
        private val TAG = Logger.getTag()
        @JvmStatic
        fun startMigration(context: Context) {
            val intent = Intent(context, StorageMigratorService::class.java)
                .apply { action = INTENT }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
