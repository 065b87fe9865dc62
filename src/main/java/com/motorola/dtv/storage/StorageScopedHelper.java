package com.motorola.dtv.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;

import androidx.documentfile.provider.DocumentFile;

import com.motorola.dtv.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** This class provides access to the external storage using Storage Access Framework. */
class StorageScopedHelper extends StorageHelper {
    private static final String TAG = StorageScopedHelper.class.getSimpleName();

    /**
     * These fields are written by checkForAvailableStoragePaths and the mount callbacks. They are
     * read under the instance lock.
     */
    private Uri mExternalRecordingUri;
    private Uri mLegacyExternalUri;
    private String mExternalUUID;
    private boolean mIsSDCardMounted = false;

    StorageScopedHelper(boolean disableLog) {
        super(disableLog);
    }

    @Override
    boolean canRecordOnInternalStorage(Context context) {
        // This helper never records to internal storage; only a granted removable volume is used.
        return false;
    }

    @Override
    synchronized boolean canRecordOnExternalStorage(Context context) {
        // Recording needs both a resolved DigitalTV folder and free space on its volume.
        return mExternalRecordingUri != null && hasSpaceAvailable(context, mExternalRecordingUri);
    }

    @Override
    synchronized void checkForAvailableStoragePaths(Context context) {
        List<UriPermission> uriPermissions =
                context.getContentResolver().getPersistedUriPermissions();
        StorageManager storageManager = context.getSystemService(StorageManager.class);

        List<String> mountedVolumeUuids = new ArrayList<>();
        if (storageManager != null) {
            // The cached state is reset only when a StorageManager is available; otherwise the
            // previous URIs and mount flag stay as they were.
            mIsSDCardMounted = false;
            mExternalRecordingUri = null;
            mLegacyExternalUri = null;
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                // Only handle the external storage (sdcard slot)
                if (!volume.isPrimary()) {
                    String state = volume.getState();
                    if (Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        // When several removable volumes are mounted, the UUID of the last one
                        // listed is the one kept for getExternalVolume.
                        mExternalUUID = volume.getUuid();
                        mountedVolumeUuids.add(mExternalUUID);
                        mIsSDCardMounted = true;
                    }
                }
            }

            // Get the list of persisted URI permissions
            for (UriPermission uriPermission : uriPermissions) {
                // Handle the persisted storage
                Uri treeUri = uriPermission.getUri();
                String persistedVolumeUuid = getVolumeUuidFromTreeUri(treeUri);
                // Only grants on a currently mounted removable volume count. If several grants
                // match, the last one processed sets both URIs.
                if (persistedVolumeUuid != null && mountedVolumeUuids.contains(persistedVolumeUuid)) {
                    mLegacyExternalUri = getLegacyExternalUri(context, treeUri);
                    mExternalRecordingUri = getExternalUri(context, treeUri);
                    Logger.d(TAG, "External recording URI = " + mExternalRecordingUri);
                }
            }
        }
    }

    @Override
    synchronized Uri getExternalRecordingUri() {
        return mExternalRecordingUri;
    }

    @Override
    synchronized Uri getLegacyExternalUri() {
        return mLegacyExternalUri;
    }

    @Override
    Uri getLegacyInternalUri() {
        return null;
    }

    @Override
    synchronized List<Uri> getFileListUris() {
        List<Uri> uriList = new ArrayList<>();
        // The list is empty when no external recording folder is resolved.
        if (mExternalRecordingUri != null) {
            uriList.add(mExternalRecordingUri);
        }

        // Return the list of URIs to be scanned
        return uriList;
    }

    @Override
    synchronized boolean isSDCardMounted() {
        return mIsSDCardMounted;
    }

    @Override
    synchronized void onMediaMounted(Context context) {
        // Only the flag is set here; the UUID and URIs are restored by
        // checkForAvailableStoragePaths.
        mIsSDCardMounted = true;
    }

    @Override
    synchronized void onMediaUnmounted(Context context) {
        mIsSDCardMounted = false;
        // Clearing the UUID makes getExternalVolume return null until
        // checkForAvailableStoragePaths runs again.
        mExternalUUID = null;
    }

    @Override
    synchronized StorageVolume getExternalVolume(Context context) {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager != null && mExternalUUID != null) {

            // Loop through volumes and try to find the same as the recording one
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (mExternalUUID.equals(volume.getUuid())) {
                    return volume;
                }
            }
        }
        return null;
    }

    @Override
    long getSpaceAvailable(Context context, Uri fileUri) {
        long availableSpace = 0;
        if (fileUri != null) {
            try (ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(fileUri, "r")) {
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    StructStatVfs statVfs = Os.fstatvfs(fileDescriptor);
                    // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096
                    // bytes give 4,096,000. Any failure or a null URI reports 0.
                    availableSpace = statVfs.f_bavail * statVfs.f_bsize;
                }
            } catch (IOException
                    | ErrnoException
                    | IllegalArgumentException exception) {
                Logger.e(
                        TAG,
                        "Fail to get available size for: "
                                + fileUri
                                + " due to: "
                                + exception.getMessage());
            }
        }
        return availableSpace;
    }

    @Override
    long getFileSize(Context context, Uri fileUri) {
        long fileSize = 0;

        // Query the Uri
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(fileUri, null, null, null, null);
        } catch (IllegalArgumentException exception) {
            Logger.e(TAG, "Exception getting file size: " + exception.getMessage());
        }

        if (cursor != null) {
            int fileSizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            fileSize = cursor.getLong(fileSizeColumnIndex);
            cursor.close();
        }

        // Return the file size
        return fileSize;
    }

    @Override
    boolean isSameVolume(Uri storageUri, String fileName) {
        String storageUuid = getVolumeUuidFromTreeUri(storageUri);
        // This is a plain substring test of the volume UUID against the whole name, not a check of
        // a path prefix.
        return storageUuid != null && fileName.contains(storageUuid);
    }

    @Override
    Uri renameFile(Context context, Uri fileUri, String name) {
        Uri newFile = null;
        try {
            newFile =
                    DocumentsContract.renameDocument(
                            context.getContentResolver(), fileUri, name);
        } catch (FileNotFoundException
                | IllegalStateException
                | IllegalArgumentException
                | SecurityException exception) {
            // A failure returns null instead of throwing, so callers must check the result before
            // using it.
            Logger.e(TAG, "Error renaming file");
        }
        return newFile;
    }

    @Override
    void notifyRename(Context context, Uri oldUri, Uri newUri) {
        Uri newPathUri = getRealPathUri(newUri);
        Uri oldPathUri = getRealPathUri(oldUri);
        if (newPathUri != null && oldPathUri != null) {
            String newPath = newPathUri.getPath();
            int slashIndex = newPath.lastIndexOf("/");
            // A slash after index 0 guarantees a parent path, so the name is the text after the
            // last slash.
            if (slashIndex > 0) {
                String newName = newPath.substring(slashIndex + 1, newPath.length());
                // Prepare the update
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, newPath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);

                // Update the database
                String filePath = oldPathUri.getPath();
                // Only MediaStore rows whose DATA equals the old path are moved to the new path
                // and name. If there is no such row, nothing changes.
                context.getContentResolver()
                        .update(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                values,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[] {filePath});
            }
        }
    }

    @Override
    boolean deleteFile(Context context, Uri fileUri) {
        boolean succeeded = false;
        try {
            succeeded =
                    DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
        } catch (FileNotFoundException
                | IllegalStateException
                | IllegalArgumentException
                | SecurityException e) {
            // A failure returns false instead of throwing.
            Logger.e(TAG, "Error deleting file");
        }
        return succeeded;
    }

    @Override
    void notifyDelete(Context context, Uri fileUri) {
        Uri realUri = getRealPathUri(fileUri);
        if (realUri != null) {
            String filePath = realUri.getPath();
            // The MediaStore row is matched by exact path. Nothing is removed if the path was
            // never indexed.
            context.getContentResolver()
                    .delete(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[] {filePath});
        }
    }

    @Override
    void notifyNewFile(Context context, Uri fileUri) {
        // Ask the media scanner directly to scan the new file
        notifyMediaScanner(context, fileUri);
    }

    @Override
    boolean fileExists(Context context, Uri storageUri, String filename) {
        String rootDocId = DocumentsContract.getDocumentId(storageUri);
        DocumentFile rootDocument = DocumentFile.fromSingleUri(context, storageUri);
        // A directory gets the name appended as a child. For a file, the name replaces the last
        // segment, so a sibling is checked. If the id has no slash after its first character, it
        // is left unchanged and the check falls on storageUri's own document.
        if (rootDocument.isDirectory()) {
            // If it is "root/", add the file name
            rootDocId += "/" + filename;
        } else {
            // If not, first get parent path and then add the file name
            int lastSlash = rootDocId.lastIndexOf("/");
            if (lastSlash > 0) {
                rootDocId = rootDocId.substring(0, lastSlash) + "/" + filename;
            }
        }

        // Get the file document and check if it exists, using the full Uri path
        DocumentFile requestedFile =
                DocumentFile.fromSingleUri(
                        context,
                        DocumentsContract.buildDocumentUriUsingTree(storageUri, rootDocId));
        // fromSingleUri builds the document from the composed id, and exists() reports whether the
        // provider has it.
        return requestedFile != null && requestedFile.exists();
    }

    @Override
    List<DTVFile> listFiles(Context context, List<Uri> storageUris) {
        List<DTVFile> fileList = new ArrayList<>();
        for (Uri storageUri : storageUris) {
            DocumentFile rootDocument = DocumentFile.fromTreeUri(context, storageUri);
            if (rootDocument != null && rootDocument.isDirectory()) {
                // Loop through the files found in the root directory
                for (DocumentFile file : rootDocument.listFiles()) {
                    String filename = getFilenameFromUri(file.getUri());
                    // Dot-prefixed names are the temporary files removed by cleanupTempFiles, so
                    // they are never listed. Matching on ".mp4" ignores case.
                    if (!filename.startsWith(".") && filename.toLowerCase().endsWith(".mp4")) {
                        // For example, 90,500 ms becomes 90 s, because the remainder is dropped.
                        long lastModified = file.lastModified() / 1000; // Divided by 1000 to get seconds
                        fileList.add(
                                new DTVFile(
                                        0,
                                        filename,
                                        file.getUri(),
                                        lastModified,
                                        file.length(),
                                        getFileDuration(context, filename),
                                        true,
                                        true));
                    }
                }
            }
        }
        return fileList;
    }

    @Override
    boolean hasRecordings(Context context, List<Uri> storageUris) {
        for (Uri storageUri : storageUris) {
            // List contents of storage root directory
            DocumentFile rootDocument = DocumentFile.fromTreeUri(context, storageUri);
            if (rootDocument != null && rootDocument.isDirectory()) {
                DocumentFile[] foundFiles = rootDocument.listFiles();
                // Only the first directory found is checked for files
                return foundFiles.length > 0;
            }
        }
        return false;
    }

    @Override
    Bitmap getThumbnail(Context context, Uri fileUri, int pictureQuality) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, fileUri);
        } catch (Exception exception) {
            // The retriever is released on both paths. A source that cannot be opened yields a
            // null thumbnail.
            releaseRetriever(retriever);
            return null;
        }
        Bitmap bitmap = retriever.getFrameAtTime();
        releaseRetriever(retriever);
        return bitmap;
    }

    // release() declares IOException from API 29 on; there is nothing left to undo when it fails.
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.e(TAG, "Error releasing the retriever");
        }
    }
    
      @Override
    void cleanupTempFiles(Context context, Uri storageUri) {
        // Each call starts its own thread and returns before any deletion is done. Every
        // dot-prefixed entry in the root is deleted.
        Runnable runnable =
                new Runnable() {
                    @Override
                    public void run() {
                        // List contents of storage root directory
                        DocumentFile rootDocument = DocumentFile.fromTreeUri(context, storageUri);
                        if (rootDocument != null && rootDocument.isDirectory()) {
                            // Loop through the files found in the root directory
                            for (DocumentFile file : rootDocument.listFiles()) {
                                if (file != null && getFilenameFromUri(file.getUri()).startsWith(".")) {
                                    // Delete hidden files
                                    Logger.i(TAG, "Deleting temporary file: " + file.getUri());
                                    deleteFile(context, file.getUri());
                                }
                            }
                        }
                    }
                };
        new Thread(runnable).start();
    }

    @Override
    synchronized boolean isMigrationNeeded(Context context) {
        // Migration is reported whenever the legacy root-level DigitalTV folder was found during
        // the last path check.
        return (mLegacyExternalUri != null);
    }

    /**
     * Get the volume UUID from the tree Uri
     *
     * @param treeUri the {@link Uri} for the persisted permission entry
     * @return the "primary" for internal storage or the UUID for external storage
     */
    private String getVolumeUuidFromTreeUri(Uri treeUri) {
        // Get the whole document tree id
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);

        // Find the volume UUID
        String[] splitTreeId = treeId.split(":");
        // A tree id like "VOL:Movies" yields "VOL", and the primary volume yields "primary". split
        // always returns at least one element, so the null branch is not reached for a non-null
        // id.
        if (splitTreeId.length > 0) {
            return splitTreeId[0];
        }
        return null;
    }

    /**
     * Get the {@link Uri} used for storing recordings on external storage device, when using SAF
     *
     * @param context activity or application reference
     * @param treeUri the {@link Uri} granted for recording access
     * @return SAF Uri to access recordings
     */
    private Uri getExternalUri(Context context, Uri treeUri) {
        // Get tree Uri
        DocumentFile storageRoot = DocumentFile.fromTreeUri(context, treeUri);
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);

        // Ensure the folder "Movies" exists on external storage
        DocumentFile movieFolderDocument = null;
        if (storageRoot != null && storageRoot.isDirectory()) {
            // Movies is looked up by name in the granted root and created only when it is absent.
            movieFolderDocument = storageRoot.findFile(Environment.DIRECTORY_MOVIES);
            if (movieFolderDocument == null || !movieFolderDocument.exists()) {
                try {
                    movieFolderDocument =
                            storageRoot.createDirectory(Environment.DIRECTORY_MOVIES);
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Error creating " + Environment.DIRECTORY_MOVIES + " directory");
                }
            }

            // Find the folder "Movies/DigitalTV" on external storage
            String digitalTVFolder = treeId + MOVIES_FOLDER_SLASH + "DigitalTV";
            DocumentFile digitalTVDocument =
                    DocumentFile.fromSingleUri(
                            context,
                            DocumentsContract.buildDocumentUriUsingTree(storageRoot.getUri(), digitalTVFolder));
            // DigitalTV is created only once Movies exists. A failed creation leaves the recording
            // URI null, which makes canRecordOnExternalStorage return false.
            if (movieFolderDocument != null && movieFolderDocument.exists()
                    && (digitalTVDocument == null || !digitalTVDocument.exists())) {
                try {
                    digitalTVDocument = movieFolderDocument.createDirectory("DigitalTV");
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Error creating DigitalTV directory");
                    digitalTVDocument = null;
                }
            }

            // Return the URI to access the DigitalTV folder
            if (digitalTVDocument != null) {
                return digitalTVDocument.getUri();
            }
        }
        return null;
    }

    /**
     * Get the legacy path to the destination directory considering the user choice.
     *
     * @param treeUri the {@link Uri} granted for recording access
     */
    private Uri getLegacyExternalUri(Context context, Uri treeUri) {
        // Get tree Uri
        DocumentFile storageRoot = DocumentFile.fromTreeUri(context, treeUri);
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);

        if (storageRoot != null && storageRoot.isDirectory()) {
            // Get "DigitalTV" directory in external storage
            String digitalTVDir = treeId + "/" + "DigitalTV";
            DocumentFile digitalTVDocument =
                    DocumentFile.fromSingleUri(
                            context,
                            DocumentsContract.buildDocumentUriUsingTree(storageRoot.getUri(), digitalTVDir));
            if (digitalTVDocument != null && digitalTVDocument.exists()) {
                // Return the URI to access the directory
                return digitalTVDocument.getUri();
            }
        }
        return null;
    }

    /**
     * Get the file name from its URI
     *
     * @param uri URI from the file in storage
     * @return file name
     */
    private static String getFilenameFromUri(Uri uri) {
        String uriString = uri.getLastPathSegment();
        String[] uriParts = uriString.split("/");
        // For a document id such as "VOL:Movies/DigitalTV/a.mp4", this returns "a.mp4".
        return uriParts.length > 0 ? uriParts[uriParts.length - 1] : "";
    }

    /**
     * Get the file path from its Uri and inform Media Scanner of the update
     *
     * @param context activity or application reference
     * @param fileUri Uri of the file
     */
    private void notifyMediaScanner(Context context, Uri fileUri) {
        Uri realUri = getRealPathUri(fileUri);
        if (realUri != null) {
            // The media scanner receives a file URI built from the document id, not the SAF
            // content URI.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScannerIntent.setData(realUri);
            context.sendBroadcast(mediaScannerIntent);
        }
    }

    /**
     * Get the file path from its Uri (for external storage volumes)
     *
     * @param fileUri Uri of the file
     */
    private Uri getRealPathUri(Uri fileUri) {
        // Note: This can only be used for external storage volumes (TODO: Add a case to exclude
        // non-removable volumes), in practice as long as there is only one external volume it will
        // work
        Uri realUri = null;
        String externalPath = Environment.getExternalStorageDirectory().getPath();
        String[] splitPath = externalPath.split("/");
        // Splitting "/storage/emulated/0" gives "", "storage", "emulated", "0", so index 1 is the
        // mount root. A document id such as "VOL:Movies/DigitalTV/a.mp4" then becomes
        // "/storage/VOL/Movies/DigitalTV/a.mp4". The result is null when the external path has no
        // segment after the leading slash.
        if (splitPath.length > 1) {
            // Example: "/storage/3234-3463/Movies/DigitalTV"
            String filePath =
                    "/"
                            + splitPath[1]
                            + "/"
                            + fileUri.getLastPathSegment().replace(":", "/");
            realUri = Uri.fromFile(new File(filePath));
        }

        // Return the Uri built from the file path (or null if it failed)
        return realUri;
    }

    /**
     * This method uses the content resolver to get the file duration.
     *
     * @param context activity or application reference
     * @param fileName filename used in search
     * @return file duration as stored by the media provider
     */
    private long getFileDuration(Context context, String fileName) {
        long duration = 0;
        String[] columns = {MediaStore.Video.Media.DURATION};
        // This matches any DATA value ending in the name. "%" and "_" inside the name also act as
        // wildcards, and the first matching row supplies the duration.
        String selection = MediaStore.Video.Media.DATA + " like ? ";
        String[] selectionArgs = new String[] {"%" + fileName};

        Cursor cursor =
                context.getContentResolver()
                        .query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                columns,
                                selection,
                                selectionArgs,
                                null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            duration = cursor.getInt(index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return duration;
    }

    @Override
    Uri getInternalRecordingUri() {
        return null;
    }

    private Uri getInternalUri(Context context, Uri treeUri) {
        return null;
    }
}
