/*
 * Implements the StorageController contract with MediaStore. Recordings are addressed by content
 * URIs on the primary external volume or on one secondary volume, and they are listed, checked,
 * renamed and deleted through the ContentResolver. checkForAvailableStoragePaths runs on a
 * background thread started by initializeStorage. It scans the app's external media directories
 * and MediaStore's volume names to fill the filesystem paths and the secondary volume name, which
 * the mount callbacks later set or clear. Space checks map a URI back to one of those paths for
 * StatFs. Every method that writes the shared volume state is synchronized on the instance.
 */
package com.motorola.dtv.storage

import android.annotation.SuppressLint
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.util.Size
import com.motorola.dtv.R
import com.motorola.dtv.util.Logger
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import kotlin.concurrent.thread

class StorageControllerMediaImpl : StorageController() {
    /**
     * Set by the scan when a non-emulated media directory exists, or by onMediaMounted, and
     * cleared by the scan's reset and by onMediaUnmounted.
     */
    private var isSDCardMounted: Boolean = false
    /**
     * Filesystem root of the emulated media directory. Only the scan assigns it, and nothing
     * resets it, so it keeps its last value if a later scan finds no emulated directory.
     */
    private var internalPath: String? = null
    private var externalPath: String? = null
    /**
     * MediaStore name of the first non-primary volume. While it is null, the external URI is null
     * and canRecordOnExternalStorage returns false.
     */
    private var externalVolumeName: String? = null

    override fun getInternalRecordingUri(): Uri {
        return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    @Synchronized
    override fun getExternalRecordingUri(): Uri? {
        return externalVolumeName?.let {
            // The field is read again here. Every write to it happens in a synchronized method, so
            // none of them can run between the null check and this read.
            MediaStore.Video.Media.getContentUri(externalVolumeName!!)
        }
    }

    /**
     * The shared external video collection covers every external volume, so one URI is enough for
     * listing.
     */
    override fun getFileListUris(): Array<Uri> {
        return arrayOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    }

    /**
     * There are no legacy file URIs or StorageVolume in this implementation, so callers get null.
     */
    override fun getLegacyExternalUri(): Uri? {
        return null
    }

    override fun getLegacyInternalUri(): Uri? {
        return null
    }

    override fun getExternalVolume(context: Context): StorageVolume? {
        return null
    }

    override fun canRecordOnInternalStorage(context: Context): Boolean {
        // The primary volume URI is passed on purpose, because getSpaceAvailable picks
        // internalPath only when the URI equals this exact value.
        return hasSpaceAvailable(context, MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
    }

    @Synchronized
    override fun canRecordOnExternalStorage(context: Context): Boolean {
        return externalVolumeName?.let {
            hasSpaceAvailable(context, MediaStore.Video.Media.getContentUri(externalVolumeName!!))
        } ?: false
    }

    @Synchronized
    override fun checkForAvailableStoragePaths(context: Context) {
        Logger.d(TAG) { "checkForAvailableStoragePaths called" }

        // Reset before scanning so that a card removed since the last scan does not stay marked as
        // present.
        isSDCardMounted = false
        externalPath = null
        externalVolumeName = null

        // Entries can be null when a volume is unavailable. If several non-emulated directories
        // exist, the last one wins for externalPath.
        for(path in context.externalMediaDirs) {
            path?.let {
                if (Environment.isExternalStorageEmulated(it)) {
                    internalPath = it.absolutePath
                } else {
                    externalPath = it.absolutePath
                    isSDCardMounted = true
                }
            }
        }

        // Keep the first volume that is not the primary one
        for (volumeName in MediaStore.getExternalVolumeNames(context)) {
            // Only the first non-primary name in the set's iteration order is kept. For example,
            // with names "external_primary", "a" and "b", the result is "a".
            volumeName.takeIf {
                externalVolumeName == null && !it.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }?.let {
                externalVolumeName = it
            }
        }

        Logger.d(TAG) { "isSDCardMounted=[$isSDCardMounted], " +
                        "internalPath=[$internalPath], externalPath=[$externalPath]," +
                        " externalVolumeName=[$externalVolumeName]"
        }
    }

    @Synchronized
    override fun isSDCardMounted(context: Context): Boolean {
        return isSDCardMounted
    }

    @Synchronized
    override fun onMediaMounted(context: Context) {
        // Only the flag changes. externalPath and externalVolumeName stay null until
        // checkForAvailableStoragePaths runs again.
        isSDCardMounted = true
    }

    @Synchronized
    override fun onMediaUnmounted(context: Context) {
        // Clearing the volume name makes getExternalRecordingUri return null and
        // canRecordOnExternalStorage return false.
        isSDCardMounted = false
        externalPath = null
        externalVolumeName = null
    }

    @Synchronized
    override fun getSpaceAvailable(context: Context, uri: Uri?): Long {
        Logger.d(TAG) { "getSpaceAvailable called with uri=[$uri]" }

        // Any URI other than the exact primary video URI, including null, is measured against
        // externalPath.
        val path = if (uri == MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
            internalPath
        } else {
            externalPath
        }

        var space: Long = 0
        try {
            val statsfs = StatFs(path)
            // Bytes available to the app equal free blocks times block size. For example, 1000
            // blocks × 4096 = 4,096,000 bytes.
            space = statsfs.availableBlocksLong * statsfs.blockSizeLong
        } catch (e: IllegalArgumentException) {
            // On an invalid path the method reports 0, so hasSpaceAvailable returns false.
            Logger.e(TAG) { "Invalid path - ${e.message}"}
        }

        return space
    }

    override fun hasSpaceAvailable(context: Context, uri: Uri): Boolean {
        Logger.d(TAG) { "hasSpaceAvailable called with uri=[$uri]" }
        // 125829120 bytes is 120 × 1024 × 1024, that is 120 MiB. The check is strict, so exactly
        // 120 MiB is not enough.
        return getSpaceAvailable(context, uri) > 125829120
    }

    override fun getFileSizeString(context: Context, size: Long): String {
        // 0x100000 is 1 MiB and 0x40000000 is 1 GiB. For example, 5,242,880 bytes gives 5.0 in the
        // MB string. Negative sizes fall into the KB branch.
        if (size < 0x100000) {
            return context.getString(R.string.file_size_kb, size / 1024.0f)
        } else if (size < 0x40000000) {
            return context.getString(R.string.file_size_mb, size / 1024.0f / 1024.0f)
        }

        return context.getString(R.string.file_size_gb, size / 1024.0f / 1024.0f / 1024.0f)
    }

    override fun getFileSize(context: Context, uri: Uri): Long {
        var size = 0L

        // Only the first row's SIZE is read. A null cursor or no rows leaves the result at 0.
        context.contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null
        )?.use { cursor->
            if (cursor.count > 0) {
                val columnSize = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                cursor.moveToFirst();
                size = cursor.getLong(columnSize)
            }
        }

        return size
    }

    override fun isSameVolume(context: Context, uri: Uri, path: String): Boolean {
        Logger.d(TAG) { "isSameVolume called with uri=[$uri], path=[$path]" }
        val volumeName = MediaStore.getVolumeName(uri)
        // The primary volume name does not appear in its path, so it is matched by its root
        // directory, which a "file://" URI string also contains.
        if (volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY) {
            return path.contains(Environment.getExternalStorageDirectory().absolutePath)
        }
        // Case-insensitive substring match. For example, the path "/storage/card1/DigitalTV"
        // matches the volume name "CARD1".
        return (path.lowercase(Locale.getDefault()).contains(volumeName.lowercase(Locale.getDefault())))
    }

    override fun renameFile(context: Context, uri: Uri, newName: String): Uri? {
        Logger.d(TAG) { "renameFile called with uri=[$uri], newName=[$newName]" }

        val values = ContentValues()
        // Only the display name changes, so the item keeps its URI, which is returned as the
        // renamed file's URI.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName)

        var success = false
        try {
            success = context.contentResolver.update(uri, values, null, null) > 0
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG) { "Error renaming file $uri - ${e.message}"}
        }

        // null means no row was updated or the resolver rejected the URI. Other exceptions, such
        // as security exceptions, propagate to the caller.
        return if (success) uri else null
    }

    override fun notifyNewFile(context: Context, uri: Uri) {
        ;// nop
    }

    override fun notifyDelete(context: Context, uri: Uri) {
        ;// nop
    }

    override fun notifyRename(context: Context, oldUri: Uri, newUri: Uri) {
        ;// nop
    }

    override fun deleteFile(context: Context, uri: Uri) : Boolean {
        Logger.d(TAG) { "deleteFile called with uri=[$uri]" }

        var success = false
        try {
            // Only IllegalArgumentException is caught, so RecoverableSecurityException reaches the
            // caller. cleanupTempFiles relies on this.
            success = context.contentResolver.delete(uri, null, null) > 0
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG) { "Error while deleting file $uri" }
        }

        return success
    }

    override fun fileExists(context: Context, uri: Uri, name: String): Boolean {
        Logger.d(TAG) { "fileExists called with uri=[$uri], name=[$name]" }

        var rc = false
        // From the given URI, only its volume name is used. Matching rows must sit under
        // StorageHelper.RELATIVE_PATH or a subfolder of it.
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.DISPLAY_NAME} like ? AND " +
                    "${MediaStore.MediaColumns.RELATIVE_PATH} like ? AND " +
                    "${MediaStore.MediaColumns.VOLUME_NAME} like ?",
            arrayOf(name, StorageHelper.RELATIVE_PATH + "%", MediaStore.getVolumeName(uri)),
            null)?.use { cursor->
            rc = cursor.count > 0
        }

        Logger.d(TAG) { "fileExists returned $rc"}
        return  rc
    }

    /**
     * Tells callers that this implementation works through MediaStore rather than a scoped
     * directory.
     */
    override fun useMediaScoped(): Boolean {
        return true
    }

    override fun useScopedDirectory(): Boolean {
        return false;
    }

    @SuppressLint("InlinedApi")
    override fun listFiles(context: Context, uris: Array<Uri>): List<DTVFile> {
        val files = mutableListOf<DTVFile>()

        // Every video whose relative path contains "DigitalTV", on any external volume, is
        // returned with the newest first.
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.VOLUME_NAME
            ),
            "${MediaStore.MediaColumns.RELATIVE_PATH} like ?",
            arrayOf("%DigitalTV%"),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        )?.use { cursor->
            if( cursor.count > 0) {
                val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val dateColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
                val pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                val volNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)

                // The count check above guarantees a first row, so the do-while never reads an
                // empty cursor.
                cursor.moveToFirst()
                do {
                    val id = cursor.getInt(idColumn)
                    // The URI is built from the row's own volume, so files on a secondary volume
                    // get that volume's collection URI.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.getContentUri(cursor.getString(volNameColumn)), id.toLong()
                    )
                    files.add(
                        DTVFile(
                            id,
                            cursor.getString(nameColumn),
                            uri,
                            cursor.getLong(dateColumn),
                            cursor.getLong(sizeColumn),
                            cursor.getLong(durationColumn),
                            true,
                            cursor.getString(pathColumn).startsWith(StorageHelper.RELATIVE_PATH)
                        )
                    )
                } while (cursor.moveToNext())
            }
        }

        return files
    }

    override fun hasRecordings(context: Context, uris: Array<Uri>): Boolean {
        var hasRecordings = false

        // Uses the same filter as listFiles but only counts the matching rows.
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
            ),
            "${MediaStore.MediaColumns.RELATIVE_PATH} like ?",
            arrayOf("%DigitalTV%"),
            null
        )?.use { cursor->
            hasRecordings = cursor.count > 0
        }

        return hasRecordings
    }

    override fun getThumbnail(context: Context, uri: Uri, duration: Int): Bitmap? {
        var thumbnail: Bitmap? = null

        try {
            // Requests a 432×243 thumbnail. Failures are logged, and the method returns null.
            thumbnail = context.contentResolver.loadThumbnail(
                uri, Size(432, 243), null
            )
        } catch (e: FileNotFoundException) {
            Logger.e(TAG) { "File not found while loading thumbnail, uri=[$uri]" }
        } catch (e: IOException) {
            Logger.e(TAG) { "Error while loading thumbnail, uri=[$uri] - ${e.message}" }
        }

        return thumbnail
    }

    /**
     * Pending items are hidden from normal queries, so setIncludePending is needed to find rows
     * with IS_PENDING = 1 owned by this package, which are then deleted one by one.
     */
    override fun cleanupTempFiles(context: Context, uri: Uri) {
        Logger.d(TAG) { "cleanupTempFiles called" }

        // Query pending temp files
        context.contentResolver.query(
            MediaStore.setIncludePending(MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.VOLUME_NAME,
            ),
            "${MediaStore.MediaColumns.IS_PENDING} = ? AND " +
                MediaStore.MediaColumns.OWNER_PACKAGE_NAME + " = ?",
            arrayOf("1", context.packageName),
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                Logger.i(TAG) { "Cleaning up older temp files" }
                cursor.moveToFirst()

                do {
                    // Column indices are looked up again for every row.
                    val idColumn =
                        cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                    val volNameColumn =
                        cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
                    val itemUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.getContentUri(cursor.getString(volNameColumn)),
                        cursor.getInt(idColumn).toLong()
                    )
                    Logger.d(TAG) { "Deleting file $itemUri" }

                    try {
                        // A deletion refused with RecoverableSecurityException is logged and
                        // skipped, so the loop goes on to the remaining rows.
                        deleteFile(context, itemUri)
                    } catch (e: RecoverableSecurityException) {
                        Logger.e(TAG) { "File cannot be deleted by DigitalTV" }
                    }
                } while (cursor.moveToNext())
            }
        }
    }

    override fun initializeStorage(context: Context) {
        // The scan runs off the caller's thread. Because the scan is synchronized, other
        // synchronized methods wait until it finishes. Before it has run, the paths and the
        // external volume name are still null.
        thread (start = true) {
            checkForAvailableStoragePaths(context)
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
