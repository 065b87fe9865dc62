/*
 * Declares every recording-storage operation the app needs as abstract members, and hands out one
 * shared controller through getInstance. These operations cover listing, sizing, space checks,
 * thumbnails, deletion, renaming, media notifications and mount handling. The concrete class is
 * picked once, on the first call, from the running SDK level: Q and above get
 * StorageControllerMediaImpl, and older releases get StorageControllerFsScopedImpl. Later calls
 * return the cached object, so the choice stays the same for the life of the process.
 */
package com.motorola.dtv.storage

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.storage.StorageVolume

abstract class StorageController {

    abstract fun hasRecordings(context: Context, uriArray: Array<Uri>): Boolean

    abstract fun listFiles(context: Context, uriArray: Array<Uri>): List<DTVFile>

    abstract fun getFileSize(context: Context, uri: Uri): Long

    abstract fun getFileSizeString(context: Context, space: Long): String?

    abstract fun getFileListUris(): Array<Uri>

    abstract fun canRecordOnInternalStorage(context: Context): Boolean

    abstract fun canRecordOnExternalStorage(context: Context): Boolean

    abstract fun initializeStorage(context: Context)

    abstract fun getInternalRecordingUri(): Uri

    abstract fun getExternalVolume(context: Context): StorageVolume?

    abstract fun getExternalRecordingUri(): Uri?

    abstract fun getLegacyInternalUri(): Uri?

    abstract fun getLegacyExternalUri(): Uri?

    abstract fun isSDCardMounted(context: Context): Boolean

    abstract fun getSpaceAvailable(context: Context, root: Uri?): Long

    abstract fun hasSpaceAvailable(context: Context, root: Uri): Boolean

    abstract fun getThumbnail(context: Context, uri: Uri, pictureDim: Int): Bitmap?

    abstract fun deleteFile(context: Context, uri: Uri): Boolean

    abstract fun notifyNewFile(context: Context, uri: Uri)

    abstract fun notifyRename(context: Context, from: Uri, to: Uri)

    abstract fun notifyDelete(context: Context, uri: Uri)

    abstract fun onMediaMounted(context: Context)

    abstract fun onMediaUnmounted(context: Context)

    abstract fun cleanupTempFiles(context: Context, uri: Uri)

    abstract fun checkForAvailableStoragePaths(context: Context)

    abstract fun isSameVolume(context: Context, parent: Uri, fileName: String): Boolean

    abstract fun fileExists(context: Context, parent: Uri, fileName: String): Boolean

    abstract fun renameFile(context: Context, oldUri: Uri, newName: String): Uri?

    abstract fun useScopedDirectory(): Boolean

    abstract fun useMediaScoped(): Boolean

    companion object {
        /**
         * Cached singleton. It is null only until the first getInstance call fills it.
         */
        private var instance: StorageController? = null

        /**
         * Marked synchronized so that two threads racing on first use cannot each build a
         * different controller.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): StorageController {
            instance?.let {
                return it
            }
            // This branch runs only on first use. Its result is kept, so the SDK check is not
            // repeated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                instance = StorageControllerMediaImpl()
            } else {
                instance = StorageControllerFsScopedImpl()
            }
            // This cannot be null, because one of the branches above has just assigned it.
            return instance!!
        }
    }
}
