/*
 * Moves recordings from the legacy internal and external storage locations into the recording
 * locations that StorageController reports, using one StorageMigrator per location. Callers run
 * migrateInternal or migrateExternal, and each hands a migrator to migrateFiles. That method moves
 * each listed file, reports each successful move to StorageController, then deletes the old
 * folder. A volatile abort flag, set from another thread through abortMigration, stops further
 * moves and keeps the old folder.
 */
package com.motorola.dtv.service.storage

import android.content.Context
import android.net.Uri
import com.motorola.dtv.storage.StorageController
import com.motorola.dtv.storage.migration.StorageMigrator
import com.motorola.dtv.util.Logger

class StorageMigratorHelper {
    /**
     * Each URI is resolved once, on first use, and the same value is returned on every later read.
     */
    private val internalUri: Uri? by lazy {
        StorageController.getInstance().getLegacyInternalUri()
    }
    private val externalUri: Uri? by lazy {
        StorageController.getInstance().getLegacyExternalUri()
    }
    private val newInternalUri: Uri? by lazy {
        StorageController.getInstance().getInternalRecordingUri()
    }
    private val newExternalUri: Uri? by lazy {
        StorageController.getInstance().getExternalRecordingUri()
    }

    @Volatile
    private var aborted = false

    fun migrateInternal(context: Context) {
        // Nothing happens when either the legacy or the new URI is null; the !! is needed because
        // a delegated property cannot be smart-cast.
        when(internalUri) {
            null -> return
            else -> newInternalUri?.let {
                migrateFiles(context,
                    StorageMigrator.getInternalMigrator(internalUri!!, it))
            }
        }
    }

    fun migrateExternal(context: Context) {
        when(externalUri) {
            null -> return
            else -> newExternalUri?.let {
                migrateFiles(context,
                    StorageMigrator.getExternalMigrator(externalUri!!, it))
            }
        }
    }

    fun abortMigration() {
        aborted = true
    }

    private fun migrateFiles(context: Context, migrator: StorageMigrator) {
        if (migrator.directoryExists(context)) {
            Logger.i(TAG) { "Starting migration for uri: ${migrator.uri}" }
            for (file in migrator.listFiles(context)) {
                // Once aborted, the loop keeps iterating but moves nothing, and the flag stays set
                // for the rest of this helper's life.
                if (aborted) continue
                val newFileUri = migrator.moveFile(context, file)
                if (newFileUri != null) {
                    StorageController.getInstance().notifyRename(context, file, newFileUri)
                }
            }
            if (aborted) {
                Logger.i(TAG) { "Migration aborted" }
            } else {
                if (migrator.deleteFolder(context)) {
                    Logger.i(TAG) { "Migration completed for uri: ${migrator.uri}" }
                } else {
                    Logger.i(TAG) { "Migration finished with errors for uri: ${migrator.uri}" }
                }
            }
        } else {
            Logger.i(TAG) { "Migration not needed for uri: ${migrator.uri}" }
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
