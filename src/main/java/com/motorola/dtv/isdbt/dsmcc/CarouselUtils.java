/*
 * Helpers shared by the carousel's download and extraction steps: recursive deletion and creation
 * of directories, the module and app storage roots under ChannelController's files directory, and
 * the key that combines a carousel id with a module id. File system failures are logged rather
 * than thrown.
 */
package com.motorola.dtv.isdbt.dsmcc;

import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.io.File;

public class CarouselUtils {

    private static final String TAG = CarouselUtils.class.getSimpleName();

    /**
     * Children are deleted before their directory, because a non-empty directory cannot be
     * deleted; a failed delete is only logged.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        if (fileOrDirectory.exists()) {
            if (!fileOrDirectory.delete()) {
                Logger.e(TAG, "Directory not deleted");
            }
        }
    }

    static void createPathIfNeeded(File path) {
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Logger.e(TAG, "Directory not created");
            }
        }
    }

    static String getModulesPath() {
        return ChannelController.getInstance().getFilesDir() + "/modules/";
    }

    static String getAppPath() {
        return ChannelController.getInstance().getFilesDir() + "/app/";
    }

    public static void deleteCarouselDirs() {
        deleteRecursive(new File(getModulesPath()));
        deleteRecursive(new File(getAppPath()));
    }

    /**
     * Carousel id fills the upper 32 bits and module id the lower bits; carouselId 1 with moduleId
     * 5 gives 4294967301.
     */
    static long getModuleKey(int carouselId, int moduleId) {
        return (((long) carouselId) << 32) + moduleId;
    }

}
