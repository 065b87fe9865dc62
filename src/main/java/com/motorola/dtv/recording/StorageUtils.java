/*
 * Decides where recordings can go and whether enough free space remains there.
 * checkForAvailableStoragePaths walks the app's external media directories and stores a DigitalTV
 * folder and a MobileTV folder at each volume root in the ChannelController singleton. Emulated
 * volumes are stored as internal and the others as external. Both canRecord checks require a path
 * that StatFs accepts, with more than 120 MB free.
 */
package com.motorola.dtv.recording;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.io.File;

public class StorageUtils {

    private static final String LOG_TAG = StorageUtils.class.getSimpleName();

    /**
     * Sentinel path value that isPathAvailable always reports as unavailable.
     */
    private static final String INITIALIZED = "INITIALIZED";
    private static final String SELF = "self";
    public static final String EMULATED = "emulated";

    public static boolean canRecordOnInternalStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && isPathAvailable(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static boolean canRecordOnExternalStorage(Context ctx) {
        return isPathAvailable(getExternalStorageDirectory(ctx));
    }

    public static void checkForAvailableStoragePaths(Context context) {
        // Entries can be null for volumes that are not currently available, hence the null branch
        // below.
        File[] storages = context.getExternalMediaDirs();

        for (File s : storages) {

            if (s != null) {
                if (Environment.isExternalStorageEmulated(s)) {
                    ChannelController.getInstance().setRecordingInternalDir(getStoragePath(s));
                    ChannelController.getInstance().setOldRecordingInternalDir(getOldStoragePath(s));
                } else {
                    ChannelController.getInstance().setRecordingExternalDir(getStoragePath(s));
                    ChannelController.getInstance().setOldRecordingExternalDir(getOldStoragePath(s));
                }
            } else {
                ChannelController.getInstance().setRecordingExternalDir(null);
                ChannelController.getInstance().setOldRecordingExternalDir(null);
            }
        }
    }

    private static File getStoragePath(File s) {
        // Keeps the text before the first "Android", which is the volume root; for example
        // /storage/emulated/0/Android/media/pkg gives /storage/emulated/0/DigitalTV.
        String[] path = s.getAbsolutePath().split("Android");
        return new File(path[0], "DigitalTV");
    }

    private static File getOldStoragePath(File s) {
        String[] path = s.getAbsolutePath().split("Android");
        return new File(path[0], "MobileTV");
    }

    private static boolean isPathAvailable(String recording_path) {
        boolean ret = false;
        if (recording_path != null && !INITIALIZED.equals(recording_path)) {
            try {
                StatFs recording_dir = new StatFs(recording_path);
                // 120 MB is 125,829,120 bytes, and a volume with exactly that much free still
                // counts as unavailable.
                if (recording_dir.getAvailableBytes() > (120L * 1024L * 1024L)) { // at least 120 MB free
                    ret = true;
                } else {
                    ret = false;
                }
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, "IllegalArgumentException - checking storage path = " + recording_path);
            }
        }
        return ret;
    }

    private static String getExternalStorageDirectory(Context context) {
        String path = null;

        File[] dirs = context.getExternalFilesDirs(null);
        // Takes the first path component of the primary app files directory, so
        // /storage/emulated/0/Android/data/pkg/files gives /storage, whose children are then
        // scanned.
        File file = new File("/" + dirs[0].getAbsolutePath().split("/")[1]);

        // Look for an external (non-emulated) storage directory under "/storage/"
        for (File dir : file.listFiles()) {
            String pathDir = dir.getName();
            String toPath = "/storage/" + pathDir;
            // Skips the self and emulated entries and returns the first other volume with enough
            // free space, or null if none qualifies.
            if (!(SELF.equals(pathDir) || EMULATED.equals(pathDir)) && isPathAvailable(toPath)) {
                path = toPath;
                break;
            }
        }

        return path;
    }
}
