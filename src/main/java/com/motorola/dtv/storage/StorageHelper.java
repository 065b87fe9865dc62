/*
 * Declares the storage operations used by the recording code: path discovery, free space, renaming
 * and deleting files with media index notices, listing and thumbnails. It also supplies the shared
 * folder and size constants and two concrete helpers. Each subclass fixes at construction whether
 * it uses scoped directories, and subclasses read that choice through isScopedDirectoryImpl.
 */
package com.motorola.dtv.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;

import com.motorola.dtv.R;

import java.util.List;

public abstract class StorageHelper {

    static final String MP4_EXTENSION = ".mp4";
    static final String RECORDING_APP_PATH = "DigitalTV";

    /**
     * Matches a Movies directory as a whole path component, e.g. "/Movies/".
     */
    static final String MOVIES_FOLDER_SLASH = "/" + Environment.DIRECTORY_MOVIES + "/";
    /**
     * Movies folder followed by the app's recording folder, e.g. "Movies/DigitalTV".
     */
    public static final String RELATIVE_PATH = Environment.DIRECTORY_MOVIES + "/" + RECORDING_APP_PATH;

    /**
     * 120 MiB, i.e. 125,829,120 bytes.
     */
    static final int MINIMUM_SPACE_TO_RECORD = 120 * 1024 * 1024;

    /**
     * Set once in the constructor and never changed.
     */
    private boolean mIsScopedDirectoryImpl;

    StorageHelper(boolean isScopedDirectoryImpl) {
        mIsScopedDirectoryImpl = isScopedDirectoryImpl;
    }

    abstract boolean canRecordOnInternalStorage(Context context);

    boolean hasSpaceAvailable(Context context, Uri uri) {
        // Requires strictly more than the minimum, so exactly 125,829,120 free bytes is not
        // enough.
        return getSpaceAvailable(context, uri) > MINIMUM_SPACE_TO_RECORD;
    }

    abstract boolean canRecordOnExternalStorage(Context context);

    abstract void checkForAvailableStoragePaths(Context context);

    abstract Uri getInternalRecordingUri();

    abstract Uri getExternalRecordingUri();

    abstract Uri getLegacyInternalUri();

    abstract Uri getLegacyExternalUri();

    abstract List<Uri> getFileListUris();

    abstract boolean isSDCardMounted();

    abstract void onMediaMounted(Context context);

    abstract void onMediaUnmounted(Context context);

    abstract StorageVolume getExternalVolume(Context context);

    abstract long getSpaceAvailable(Context context, Uri uri);

    abstract long getFileSize(Context context, Uri uri);

    abstract boolean isSameVolume(Uri uri, String outUri);

    abstract Uri renameFile(Context context, Uri oldUri, String newName);

    abstract void notifyRename(Context context, Uri oldUri, Uri newUri);

    abstract boolean deleteFile(Context context, Uri uri);

    abstract void notifyDelete(Context context, Uri uri);

    abstract void notifyNewFile(Context context, Uri uri);

    abstract boolean fileExists(Context context, Uri root, String name);

    abstract List<DTVFile> listFiles(Context context, List<Uri> uris);

    abstract boolean hasRecordings(Context context, List<Uri> uris);

    abstract Bitmap getThumbnail(Context context, Uri uri, int id);

    abstract void cleanupTempFiles(Context context, Uri uri);

    String getFileSizeString(Context context, long sizeInBytes) {
        // Uses binary units with float division, e.g. 5,242,880 bytes is at least 1 MiB and below
        // 1 GiB, so it is formatted as 5.0 through the MB string; 1024*1024*1024 still fits in an
        // int.
        if (sizeInBytes < (1024 * 1024)) {
            return context.getString(R.string.file_size_kb, (float) sizeInBytes / 1024);
        } else if (sizeInBytes < (1024 * 1024 * 1024)) {
            return context.getString(R.string.file_size_mb, (float) sizeInBytes / 1024 / 1024);
        } else {
            return context.getString(R.string.file_size_gb, (float) sizeInBytes / 1024 / 1024 / 1024);
        }
    }

    boolean isScopedDirectoryImpl() {
        return mIsScopedDirectoryImpl;
    }

    abstract boolean isMigrationNeeded(Context context);
}
