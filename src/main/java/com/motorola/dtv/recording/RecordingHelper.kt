/*
 * Creates the file a recording is written to, opens a MediaMuxer on it, and finishes it
 * afterwards, using a plain file, a document tree or MediaStore. getRecordingUri runs first and
 * returns a URI. getMuxer opens that URI and may add an open descriptor to the caller's openFiles
 * list. setRecordingFinished then renames the document or clears the MediaStore pending flag. The
 * branch taken depends on the URI scheme, the StorageController mode and the SDK level, so
 * creation and finishing only match while the mode stays the same. The last two functions choose
 * recording quality from the user preference and the current stream type.
 */
package com.motorola.dtv.recording

import android.content.ContentValues
import android.content.Context
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.motorola.dtv.db.ServiceEntry
import com.motorola.dtv.player.ChannelController
import com.motorola.dtv.storage.StorageController
import com.motorola.dtv.storage.StorageHelper
import com.motorola.dtv.util.DTVPreference
import com.motorola.dtv.util.Logger
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object RecordingHelper {

    private val TAG = Logger.getTag()

    @JvmStatic
    fun getRecordingUri(context: Context, baseUri: Uri, fileName: String): Uri? {
        // A file URI skips the storage modes: the result is simply fileName inside the base path,
        // and nothing is created on disk yet.
        if ("file" == baseUri.scheme) {
            return Uri.fromFile(File(baseUri.path, fileName))
        }
        val storageController = StorageController.getInstance()
        return if (storageController.useScopedDirectory()) {
            var uri: Uri? = null
            try {
                // The document gets a leading dot on its name, e.g. "rec.mp4" becomes ".rec.mp4".
                // Either caught exception leaves uri null.
                uri = DocumentsContract.createDocument(context.contentResolver, baseUri, "video/mp4", ".$fileName")
            } catch (ignored: FileNotFoundException) {
            } catch (ignored: IllegalStateException) {
            }
            uri
        } else {
            // Below Q, RELATIVE_PATH and IS_PENDING are not available, so this path returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val storageUri = MediaStore.Video.Media.getContentUri(MediaStore.getVolumeName(baseUri))
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageHelper.RELATIVE_PATH)
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                // The row is inserted as pending, and setRecordingFinished clears the flag once
                // writing ends. insert itself may also return null.
                values.put(MediaStore.MediaColumns.IS_PENDING, true)
                context.contentResolver.insert(storageUri, values)
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getMuxer(context: Context, fileUri: Uri, format: Int, openFiles: MutableList<Closeable>): MediaMuxer {
        if ("file" == fileUri.scheme) {
            // path!! throws NullPointerException if the file URI has no path.
            return MediaMuxer(fileUri.path!!, format)
        } else {
            // MediaMuxer's FileDescriptor constructor needs O. Below O, or when the resolver
            // returns no descriptor, the IOException at the end is thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pfd = context.contentResolver.openFileDescriptor(fileUri, "rw")
                if (pfd != null) {
                    // The muxer writes through this descriptor, so the caller closes it after
                    // release().
                    openFiles.add(pfd)
                    return MediaMuxer(pfd.fileDescriptor, format)
                }
            }
        }
        throw IOException("Cannot create MediaMuxer from file descriptor")
    }

    @JvmStatic
    fun setRecordingFinished(context: Context, uri: Uri, name: String): Uri? {
        Logger.d(TAG) { "setRecordingFinished called with uri=[$uri], name=[$name]" }

        return when {
            // The checks run in order: the scoped directory wins over media scope, and any other
            // case returns uri unchanged.
            StorageController.getInstance().useScopedDirectory() -> {
                StorageController.getInstance().renameFile(context, uri, name)
            }
            StorageController.getInstance().useMediaScoped() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.IS_PENDING, false)
                try {
                    // Clearing IS_PENDING makes the row visible to other apps. The same uri is
                    // returned, or null if the resolver rejects it.
                    context.contentResolver.update(uri, values, null, null)
                    uri
                } catch (ignored: IllegalArgumentException) {
                    Logger.e(TAG) { "Error removing pending flag from $uri" }
                    null
                }
            }
            else -> {
                uri
            }
        }
    }

    @JvmStatic
    fun tryHdRecording(context: Context): Boolean {
        // Parsed as (high-quality preference && full-seg streaming) || !one-seg streaming, so
        // whenever one-seg is not streaming the result is true whatever the preference is.
        return DTVPreference.isHighQualityRecording(context) && ChannelController.getInstance().isFullSegStreaming || !ChannelController.getInstance().isOneSegStreaming
    }

    @JvmStatic
    fun isOneSegRecording(context: Context, service: ServiceEntry) = !DTVPreference.isHighQualityRecording(context) && service.linkedService != null
}
