/*
 * Common contract for moving recordings out of a source folder (uri) into a new folder (newUri).
 * The companion object picks which implementation to use.
 */
package com.motorola.dtv.storage.migration

import android.content.Context
import android.net.Uri
import com.motorola.dtv.storage.StorageController

interface StorageMigrator {
    val uri: Uri
    val newUri: Uri

    fun directoryExists(context: Context): Boolean
    fun listFiles(context: Context): List<Uri>
    fun moveFile(context: Context, orig: Uri): Uri?
    fun deleteFolder(context: Context): Boolean

    companion object {
        fun getInternalMigrator(uri: Uri, newUri: Uri): FSMigrator {
            return FSMigrator(uri, newUri)
        }

        fun getExternalMigrator(uri: Uri, newUri: Uri): StorageMigrator{
            // External storage follows the controller's setting: ScopedMigrator when it uses
            // scoped directories, FSMigrator otherwise. Internal storage always gets FSMigrator.
            return if (StorageController.getInstance().useScopedDirectory())
                ScopedMigrator(uri, newUri)
            else
                FSMigrator(uri, newUri)
        }
    }
}
