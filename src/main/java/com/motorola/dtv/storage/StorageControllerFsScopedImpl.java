/*
 * Chooses, per call, between a file-system helper and a scoped-storage helper that expose the same
 * operations. The file-system helper always exists; the scoped helper is built only when
 * useScopedDirectory() is true, from API level 26 (Android O) up. Per-URI operations send document
 * URIs to the scoped helper when it exists and all other URIs to the file-system helper.
 * External-volume and mount queries prefer the scoped helper, while internal-storage queries
 * always use the file-system helper. Listing and recording checks split a URI array into both
 * kinds and merge the results.
 */
package com.motorola.dtv.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.service.storage.StorageMigratorService;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Storage controller that routes document URIs to the scoped storage helper
 * (when available) and every other URI to the file system helper.
 */
class StorageControllerFsScopedImpl extends StorageController {
    private static final String TAG = StorageControllerFsScopedImpl.class.getSimpleName();

    /**
     * mScopedHelper is null below API 26. Methods without a null check (getLegacyExternalUri,
     * isMigrationNeeded) gate on useScopedDirectory(), which the constructor ties to the same
     * condition.
     */
    private final StorageFSHelper mFSHelper;
    private final StorageScopedHelper mScopedHelper;

    StorageControllerFsScopedImpl() {
        // Both helpers get the same flag, and the scoped helper only ever gets true.
        mFSHelper = new StorageFSHelper(useScopedDirectory());
        if (useScopedDirectory()) {
            mScopedHelper = new StorageScopedHelper(useScopedDirectory());
        } else {
            mScopedHelper = null;
        }
    }

    @Override
    public boolean useScopedDirectory() {
        // Depends only on the device SDK level, so the answer is fixed for the process and stays
        // in step with whether mScopedHelper was created.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    @Override
    public boolean useMediaScoped() {
        return false;
    }

    /**
     * Returns false without storage permission, so migration is not started without access.
     * Because || short-circuits, the scoped check runs only when the file-system helper reports no
     * migration needed.
     */
    private boolean isMigrationNeeded(final Context context) {
        if (PermissionHelper.needStoragePermission(context)) {
            Logger.i(TAG, "No storage permission to run folder migration");
            return false;
        }
        return mFSHelper.isMigrationNeeded(context) || (useScopedDirectory() && mScopedHelper.isMigrationNeeded(context));
    }

    @Override
    public void initializeStorage(final Context context) {
        // Runs on a new thread, so initializeStorage returns before either step finishes. Paths
        // are refreshed before the migration check runs.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkForAvailableStoragePaths(context);
                if (isMigrationNeeded(context)) {
                    Logger.i(TAG, "Starting storage migration service");
                    StorageMigratorService.startMigration(context);
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public boolean canRecordOnInternalStorage(final Context context) {
        // Internal storage always goes to the file-system helper, on every API level.
        return mFSHelper.canRecordOnInternalStorage(context);
    }

    @Override
    public boolean canRecordOnExternalStorage(final Context context) {
        return (useScopedDirectory() && mScopedHelper != null)
                ? mScopedHelper.canRecordOnExternalStorage(context) : mFSHelper.canRecordOnExternalStorage(context);
    }

    @Override
    public void checkForAvailableStoragePaths(Context context) {
        // The file-system helper is always refreshed; the scoped helper is refreshed as well from
        // API 26 on.
        mFSHelper.checkForAvailableStoragePaths(context);
        if (useScopedDirectory() && mScopedHelper != null) {
            mScopedHelper.checkForAvailableStoragePaths(context);
        }
    }

    @Override
    public Uri getInternalRecordingUri() {
        return mFSHelper.getInternalRecordingUri();
    }

    @Override
    public Uri getExternalRecordingUri() {
        return (useScopedDirectory() && mScopedHelper != null)
                ? mScopedHelper.getExternalRecordingUri() : mFSHelper.getExternalRecordingUri();
    }

    @Override
    public Uri getLegacyInternalUri() {
        return mFSHelper.getLegacyInternalUri();
    }

    @Override
    public Uri getLegacyExternalUri() {
        return (useScopedDirectory()) ? mScopedHelper.getLegacyExternalUri() : mFSHelper.getLegacyExternalUri();
    }

    @Override
    public Uri[] getFileListUris() {
        // File-system URIs come first and scoped URIs are appended after them. toArray with a
        // zero-length array allocates one of the right size.
        List<Uri> uris = mFSHelper.getFileListUris();
        if (mScopedHelper != null) {
            uris.addAll(mScopedHelper.getFileListUris());
        }
        return uris.toArray(new Uri[0]);
    }

    @Override
    public boolean isSDCardMounted(final Context context) {
        // Secondary users always see the card as unmounted, before either helper is asked.
        if (!UserUtil.isCurrentUserPrimary(context)) {
            return false;
        }
        return (mScopedHelper != null) ? mScopedHelper.isSDCardMounted() : mFSHelper.isSDCardMounted();
    }

    @Override
    public void onMediaMounted(final Context context) {
        // Each mount event goes to exactly one helper: the scoped one when it exists, otherwise
        // the file-system one.
        if (mScopedHelper != null) {
            mScopedHelper.onMediaMounted(context);
        } else {
            mFSHelper.onMediaMounted(context);
        }
    }

    @Override
    public void onMediaUnmounted(final Context context) {
        if (mScopedHelper != null) {
            mScopedHelper.onMediaUnmounted(context);
        } else {
            mFSHelper.onMediaUnmounted(context);
        }
    }

    @Override
    public long getSpaceAvailable(final Context context, Uri uri) {
        // A document URI goes to the scoped helper only if one exists; otherwise it falls back to
        // the file-system helper. The per-URI methods below follow the same rule.
        return (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) ? mScopedHelper.getSpaceAvailable(context, uri) : mFSHelper.getSpaceAvailable(context, uri);
    }

    @Override
    public boolean hasSpaceAvailable(final Context context, Uri uri) {
        return (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) ? mScopedHelper.hasSpaceAvailable(context, uri) : mFSHelper.hasSpaceAvailable(context, uri);
    }

    @Override
    public StorageVolume getExternalVolume(final Context context) {
        return (useScopedDirectory() && mScopedHelper != null) ? mScopedHelper.getExternalVolume(context) : mFSHelper.getExternalVolume(context);
    }

    @Override
    public String getFileSizeString(final Context context, final long size) {
        // The file-system helper formats sizes in both modes.
        return mFSHelper.getFileSizeString(context, size);
    }

    @Override
    public long getFileSize(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.getFileSize(context, uri);
        }
        return mFSHelper.getFileSize(context, uri);
    }

    @Override
    public boolean isSameVolume(final Context context, final Uri uri, final String tempFile) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.isSameVolume(uri, tempFile);
        }
        return mFSHelper.isSameVolume(uri, tempFile);
    }

    @Override
    public Uri renameFile(final Context context, Uri uri, final String newFileName) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.renameFile(context, uri, newFileName);
        }
        return mFSHelper.renameFile(context, uri, newFileName);
    }

    @Override
    public void notifyRename(final Context context, final Uri uri, final Uri newUri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            mScopedHelper.notifyRename(context, uri, newUri);
        } else {
            mFSHelper.notifyRename(context, uri, newUri);
        }
    }

    @Override
    public boolean deleteFile(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.deleteFile(context, uri);
        }
        return mFSHelper.deleteFile(context, uri);
    }

    @Override
    public void notifyDelete(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            mScopedHelper.notifyDelete(context, uri);
        } else {
            mFSHelper.notifyDelete(context, uri);
        }
    }

    @Override
    public void notifyNewFile(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            mScopedHelper.notifyNewFile(context, uri);
        } else {
            mFSHelper.notifyNewFile(context, uri);
        }
    }

    @Override
    public boolean fileExists(final Context context, final Uri uri, final String tempFile) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.fileExists(context, uri, tempFile);
        }
        return mFSHelper.fileExists(context, uri, tempFile);
    }

    @Override
    public List<DTVFile> listFiles(final Context context, final Uri[] uris) {
        // URIs are split by DocumentsContract.isDocumentUri. Document URIs are listed only through
        // the scoped helper, so without it they contribute nothing, while other URIs always go to
        // the file-system helper. The merged list is sorted newest first: files dated 300, 100 and
        // 200 come back as 300, 200, 100.
        List<Uri> fileUri = new ArrayList<>();
        List<Uri> docs = new ArrayList<>();
        List<DTVFile> files = new ArrayList<>();
        for (Uri uri: uris) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                docs.add(uri);
            } else {
                fileUri.add(uri);
            }
        }
        if (useScopedDirectory() && mScopedHelper != null && docs.size() > 0) {
            files.addAll(mScopedHelper.listFiles(context, docs));
        }
        if (fileUri.size() > 0) {
            files.addAll(mFSHelper.listFiles(context, fileUri));
        }
        Collections.sort(files, DTVFile.getComparator());
        return files;
    }

    @Override
    public boolean hasRecordings (final Context context, final Uri[] uris) {
        // Uses the same split as listFiles. File-system URIs are checked first, and a hit returns
        // true without asking the scoped helper. An empty array, or only document URIs with no
        // scoped helper, gives false.
        List<Uri> fileUri = new ArrayList<>();
        List<Uri> docs = new ArrayList<>();
        for (Uri uri: uris) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                docs.add(uri);
            } else {
                fileUri.add(uri);
            }
        }
        if (fileUri.size() > 0) {
            boolean hasElement = mFSHelper.hasRecordings(context, fileUri);
            if (hasElement) {
                return true;
            }
        }
        if (useScopedDirectory() && mScopedHelper != null && docs.size() > 0) {
            return mScopedHelper.hasRecordings(context, docs);
        }
        return false;
    }

    @Override
    public Bitmap getThumbnail(final Context context, final Uri uri, final int size) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            return mScopedHelper.getThumbnail(context, uri, size);
        }
        return mFSHelper.getThumbnail(context, uri, size);
    }
    @Override
    public void cleanupTempFiles(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri) && mScopedHelper != null) {
            mScopedHelper.cleanupTempFiles(context, uri);
        } else {
            mFSHelper.cleanupTempFiles(context, uri);
        }
    }
}
