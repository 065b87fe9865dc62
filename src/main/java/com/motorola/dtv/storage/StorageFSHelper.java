/*
 * Implements the storage backend on plain file paths. It finds recording folders from the app's
 * external media directories, measures free space with StatFs, and renames, deletes and checks
 * files with java.io.File while keeping the MediaStore video table in step.
 * checkForAvailableStoragePaths has to run first, because it fills the four path fields that the
 * Uri getters, getFileListUris and isMigrationNeeded read; each getter returns null for a field
 * that was never set. The mount and unmount callbacks then adjust the SD card flag and the
 * external path. Listings come from MediaStore queries matched on path prefixes, not from scanning
 * folders.
 */
package com.motorola.dtv.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.motorola.dtv.activity.player.customsettings.model.base.StorageSettings;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StorageFSHelper extends StorageHelper {
    private static final String TAG = StorageFSHelper.class.getSimpleName();

    /**
     * Checked only on API level 25 (N_MR1); on every other level
     * hasPrivilegedWriteSDCardPermission reports true without asking.
     */
    private static final String PRIVILEGED_STORAGE_PERMISSION = "android.permission.WRITE_MEDIA_STORAGE";

    /**
     * Marker string that isPathAvailable rejects as a path, the same way it rejects null.
     */
    private static final String INITIALIZED = "INITIALIZED";

    /**
     * Directory names under the storage root that getExternalStorageDirectory skips while
     * searching for a removable volume.
     */
    private static final String EMULATED = "emulated";
    private static final String SELF = "self";

    /**
     * False until checkForAvailableStoragePaths or onMediaMounted sets it; onMediaUnmounted clears
     * it again.
     */
    private boolean mIsSDCardMounted;

    /**
     * Current recording folders sit under the volume's Movies directory, while the legacy ones sit
     * at the volume root; null means not found or, for external, not usable.
     */
    private File mExternalPath;
    private File mInternalPath;
    private File mLegacyExternalPath;
    private File mLegacyInternalPath;

    StorageFSHelper(boolean isScopedDirectoryImpl) {
        super(isScopedDirectoryImpl);
        mIsSDCardMounted = false;
    }

    @Override
    boolean canRecordOnInternalStorage(Context context) {
        // Internal recording needs the primary shared storage mounted and strictly more than
        // MINIMUM_SPACE_TO_RECORD free at its root.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && isPathAvailable(context, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    boolean canRecordOnExternalStorage(Context context) {
        // Scoped-directory implementations never record externally; when no removable volume has
        // room, getExternalStorageDirectory returns null and isPathAvailable turns that into
        // false.
        return !isScopedDirectoryImpl()
                && isPathAvailable(context, getExternalStorageDirectory(context))
                && hasPrivilegedWriteSDCardPermission(context);
    }

    @Override
    void checkForAvailableStoragePaths(Context context) {
        // The array can hold null entries for volumes that are not currently available, and those
        // are skipped; with several volumes of one kind, later entries overwrite the fields set by
        // earlier ones.
        File[] dirs = context.getExternalMediaDirs();
        for (File path: dirs) {
            if (path != null) {
                boolean emulated = false;
                try {
                    // Throws IllegalArgumentException for a path not on a known storage volume;
                    // that entry is skipped and the fields keep their earlier values.
                    emulated = Environment.isExternalStorageEmulated(path);
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "Cannot check if storage is emulated: " + e.getMessage());
                    continue;
                }
                // An emulated volume is the phone's own storage; its current folder is created
                // right away so recordings can be written there.
                if (emulated) {
                    mLegacyInternalPath = getLegacyStoragePath(path);
                    mInternalPath = getStoragePath(path);
                    createDirectoryIfNeeded(mInternalPath);
                } else if (hasPrivilegedWriteSDCardPermission(context)) {
                    mIsSDCardMounted = true;
                    mLegacyExternalPath = getLegacyStoragePath(path);
                    if (isScopedDirectoryImpl()) {
                        mExternalPath = null;
                    } else {
                        mExternalPath = getStoragePath(path);
                        createDirectoryIfNeeded(mExternalPath);
                    }
                } else {
                    // Without the permission the card is reported unmounted; mLegacyExternalPath
                    // keeps whatever it held before.
                    mExternalPath = null;
                    mIsSDCardMounted = false;
                }
            }
        }
    }

    @Override
    Uri getInternalRecordingUri() {
        return (mInternalPath != null) ? Uri.fromFile(mInternalPath) : null;
    }

    @Override
    Uri getExternalRecordingUri() {
        return (mExternalPath != null) ? Uri.fromFile(mExternalPath) : null;
    }

    @Override
    Uri getLegacyInternalUri() {
        return (mLegacyInternalPath != null) ? Uri.fromFile(mLegacyInternalPath) : null;
    }

    @Override
    Uri getLegacyExternalUri() {
        return (mLegacyExternalPath != null) ? Uri.fromFile(mLegacyExternalPath) : null;
    }

    @Override
    List<Uri> getFileListUris() {
        List<Uri> uris = new ArrayList<>();
        if (mInternalPath != null) {
            uris.add(getInternalRecordingUri());
        }
        if (mExternalPath != null) {
            uris.add(getExternalRecordingUri());
        }
        if (mLegacyInternalPath != null) {
            uris.add(getLegacyInternalUri());
        }
        if (mLegacyExternalPath != null) {
            uris.add(getLegacyExternalUri());
        }
        return uris;
    }

    @Override
    boolean isSDCardMounted() {
        return mIsSDCardMounted;
    }

    private boolean hasPrivilegedWriteSDCardPermission(Context context) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            hasPermission = context.checkSelfPermission(PRIVILEGED_STORAGE_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                Logger.e(TAG, "Missing [" + PRIVILEGED_STORAGE_PERMISSION + "]");
            }
        }
        return hasPermission;
    }

    @Override
    void onMediaMounted(Context context) {
        // Only the flag is refreshed here; mExternalPath stays as it was until
        // checkForAvailableStoragePaths runs again.
        mIsSDCardMounted = hasPrivilegedWriteSDCardPermission(context);
    }

    @Override
    void onMediaUnmounted(Context context) {
        // The saved location is forced back to phone storage so later recordings do not target the
        // removed card.
        DTVPreference.setStoreLocation(context, StorageSettings.PHONE);
        mExternalPath = null;
        mIsSDCardMounted = false;
    }

    @Override
    StorageVolume getExternalVolume(Context context) {
        return null;
    }

    @Override
    long getSpaceAvailable(Context context, Uri uri) {
        if (uri == null) {
            return 0;
        }

        File path = new File(uri.getPath());
        long availableBlocks = 0;
        long blockSize = 0;
        try {
            StatFs statFs = new StatFs(path.getAbsolutePath());
            availableBlocks = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Invalid path - " + e.getMessage());
            return 0;
        }

        return (availableBlocks * blockSize);
    }

    @Override
    long getFileSize(Context context, Uri uri) {
        // File.length gives 0 for a missing file.
        return new File(uri.getPath()).length();
    }

    @Override
    boolean isSameVolume(Uri uri, String outUri) {
        return uri.getPath().startsWith(outUri.replace("file://", ""));
    }

    @Override
    Uri renameFile(Context context, Uri oldUri, String newName) {
        File file = new File(oldUri.getPath());

        if (file.isFile()) {
            File newFile = new File(file.getParentFile().getAbsolutePath(), newName);
            if (file.renameTo(newFile)) {
                return Uri.fromFile(newFile);
            }
        }
        return null;
    }

    @Override
    void notifyRename(Context context, Uri oldUri, Uri newUri) {
        final String path = newUri.getPath();
        int last = path.lastIndexOf("/");
        if (last > 0) {
            String name = path.substring(last + 1, path.length());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values, MediaStore.Video.Media.DATA + "=?", new String[]{oldUri.getPath()});
        }
    }

    @Override
    boolean deleteFile(Context context, Uri uri) {
        return new File(uri.getPath()).delete();
    }

    @Override
    void notifyDelete(Context context, Uri uri) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{uri.getPath()});
    }

    @Override
    void notifyNewFile(Context context, Uri uri) {
        // Asks the media scanner to index the file, which is what makes it show up in the
        // MediaStore queries of listFiles and hasRecordings.
        Intent recording = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        recording.setData(uri);
        context.sendBroadcast(recording);
    }

    @Override
    boolean fileExists(Context context, Uri root, String name) {
        File dir = new File(root.getPath());
        if (dir.isFile()) {
            dir = dir.getParentFile();
        }

        if (dir != null && dir.isDirectory()) {
            return new File(dir.getAbsolutePath(), name).exists();
        }

        return false;
    }

    @Override
    List<DTVFile> listFiles(Context context, List<Uri> uris) {
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        List<DTVFile> files = new ArrayList<>();

        if (uris.size() > 0) {
            StringBuilder where = new StringBuilder(MediaStore.MediaColumns.DATA + " like ?");
            int size = uris.size();
            for (int i = 0; i < size - 1; i++) {
                where.append(" OR ").append(MediaStore.MediaColumns.DATA + " like ?");
            }
            String[] whereParams = new String[size];
            for (int i = 0; i < size; i++) {
                whereParams[i] = uris.get(i).getPath() + "%";
            }

            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.Video.Media.DURATION
            };
            Cursor cursor = context.getContentResolver().query(contentUri, projection,
                    where.toString(), whereParams, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    final int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    final int nameColumn = cursor.getColumnIndex(
                            MediaStore.MediaColumns.DISPLAY_NAME);
                    final int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    final int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    final int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    final int durationColumn = cursor.getColumnIndex(
                            MediaStore.Video.Media.DURATION);

                    String name = cursor.getString(nameColumn);
                    String path = cursor.getString(pathColumn);
                    // Only paths containing "/Movies/", meaning the current folders and not the
                    // legacy root folders, count as editable; the same flag fills two DTVFile
                    // arguments.
                    boolean isEditable = isFileWritable(path);
                    // Dot-prefixed names, the temporary files cleanupTempFiles removes, and
                    // anything without a case-insensitive ".mp4" ending are left out.
                    if(name!=null && (!name.startsWith(".")) && name.toLowerCase().endsWith(MP4_EXTENSION)) {
                        files.add(new DTVFile(cursor.getInt(idColumn), name,
                                Uri.fromFile(new File(path)), cursor.getLong(dateColumn),
                               cursor.getLong(sizeColumn),
                                cursor.getInt(durationColumn), isEditable, isEditable));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    @Override
    boolean hasRecordings(Context context, List<Uri> uris) {
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        boolean hasRecordings = false;
        if (uris.size() > 0) {
            StringBuilder where = new StringBuilder(MediaStore.MediaColumns.DATA + " like ?");
            int size = uris.size();
            for (int i = 0; i < size - 1; i++) {
                where.append(" OR ").append(MediaStore.MediaColumns.DATA + " like ?");
            }
            String[] whereParams = new String[size];
            for (int i = 0; i < size; i++) {
                whereParams[i] = uris.get(i).getPath() + "%";
            }

            String[] projection = {
                    MediaStore.MediaColumns._ID
            };
            Cursor cursor = context.getContentResolver().query(contentUri, projection,
                    where.toString(), whereParams, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    hasRecordings = true;
                }
                cursor.close();
            }
        }

        return hasRecordings;
    }

    @Override
    Bitmap getThumbnail(Context context, Uri uri, int id) {
        // The thumbnail is looked up by MediaStore id at MINI_KIND size.
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    void cleanupTempFiles(final Context context, final Uri uri) {
        Runnable r = new Runnable() {
            public void run() {
                Logger.d(TAG, "Looking for remaining temporary files");
                File dir = new File(uri.getPath());
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File temp: files) {
                            if (temp.getName().startsWith(".")) {
                                Logger.i(TAG, "Deleting temporary file: " + temp.getAbsolutePath());
                                if (!temp.delete()) {
                                    Logger.e(TAG, "Error deleting file");
                                }
                            }
                        }
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    @Override
    boolean isMigrationNeeded(Context context) {
        // Migration is needed when the legacy internal folder exists, or, for non-scoped
        // implementations, when the legacy external one does.
        return (mLegacyInternalPath != null && mLegacyInternalPath.exists())
                || (!isScopedDirectoryImpl() && mLegacyExternalPath != null
                && mLegacyExternalPath.exists());
    }

    /**
     * Cuts the path at its first "Android", e.g. "/storage/emulated/0/Android/media/pkg" gives
     * "/storage/emulated/0/Movies/DigitalTV"; File collapses the doubled slash.
     */
    private File getStoragePath(File root) {
        String[] splitPath = root.getAbsolutePath().split("Android");
        return new File(splitPath[0] + "/" + Environment.DIRECTORY_MOVIES, RECORDING_APP_PATH);
    }

    /**
     * Same cut as getStoragePath but without Movies, e.g. "/storage/emulated/0/DigitalTV".
     */
    private File getLegacyStoragePath(File root) {
        String[] splitPath = root.getAbsolutePath().split("Android");
        return new File(splitPath[0], RECORDING_APP_PATH);
    }

    private boolean isPathAvailable(Context context, String mediaPath) {
        // True only for a real path, not the marker, with more than the minimum free space.
        if ((mediaPath != null) && (!INITIALIZED.equals(mediaPath))) {
            if (hasSpaceAvailable(context, Uri.fromFile(new File(mediaPath)))) {
                return true;
            }
            Logger.e(TAG, "Not enough room on [" + mediaPath + "]");
        }
        return false;
    }

    /**
     * Lists the directory named by the first component of the first external files dir, e.g.
     * "storage", then tries "/storage/<entry>" for each entry except self and emulated, returning
     * the first with enough room.
     */
    private String getExternalStorageDirectory(Context context) {
        String path = null;
        File[] externalFilesDirs = context.getExternalFilesDirs(null);

        File dir = new File("/"
                + externalFilesDirs[0].getAbsolutePath().split("/")[1]);
        File[] list = dir.listFiles();
        for (File file : list) {
            String root = file.getName();
            path = "/storage/" + root;
            if (!SELF.equals(root) && !EMULATED.equals(root) && isPathAvailable(context,
                    path)) {
                return path;
            }
        }

        return null;
    }

    private void createDirectoryIfNeeded(File outputDirectory) {
        // A failed mkdirs is only logged; the caller still keeps the path in its field.
        if (!outputDirectory.exists()) {
            if(!outputDirectory.mkdirs()) {
                Logger.e(TAG, "Directory not created");
            }
        }
    }

    private boolean isFileWritable(String path){
        return path.contains(MOVIES_FOLDER_SLASH);
    }
}
