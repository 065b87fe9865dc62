/*
 * Formats byte counts for display and measures the free space in a directory, creating the
 * directory first when it is missing.
 */
package com.motorola.dtv.util;

import android.content.Context;
import android.os.StatFs;

import com.motorola.dtv.R;

import java.io.File;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    private static final long GB_SIZE = 1024 * 1024 * 1024; // GigaByte
    private static final long MB_SIZE = 1024 * 1024; // MegaByte
    private static final long KB_SIZE = 1024; // KiloByte

    public static String getFileSizeString(Context context, long fileSize) {
        String convertPattern;
        float convertSize;
        // Picks the largest unit that keeps the value at or above 1. For example, 1,536 bytes
        // gives 1.5 in the KB string and 5,242,880 gives 5.0 in the MB string; the float is passed
        // as the format argument of the chosen resource.
        if (fileSize < MB_SIZE) {
            convertSize = (float) fileSize / KB_SIZE;
            convertPattern = context.getString(R.string.file_size_kb, convertSize);
        } else if (fileSize < GB_SIZE) {
            convertSize = (float) fileSize / KB_SIZE / KB_SIZE;
            convertPattern = context.getString(R.string.file_size_mb, convertSize);
        } else {
            convertSize = (float) fileSize / KB_SIZE / KB_SIZE / KB_SIZE;
            convertPattern = context.getString(R.string.file_size_gb, convertSize);
        }
        return convertPattern;
    }

    public static long getSpaceAvailable(File filePath) {
        long availableSpace = 0;
        if (filePath != null) {
            // StatFs needs an existing path, so the directory is created first; a failed mkdirs is
            // only logged, and StatFs then decides.
            if (!filePath.exists()) {
                // Create directory if it does not exist
                if (!filePath.mkdirs()) {
                    Logger.e(TAG, "Directory not created");
                }
            }
            try {
                StatFs sf = new StatFs(filePath.getAbsolutePath());
                // Stays 0 for a null path or for one that StatFs rejects.
                availableSpace = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Invalid path - " + e.getMessage());
            }
        }
        return availableSpace;
    }
}
