/*
 * Immutable holder of one recording's listing data. The constructor is package-private, so only
 * code in this package creates instances, and getComparator orders them newest first.
 */
package com.motorola.dtv.storage;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Wrap classes used by fs/document API
 *
 * StorageControllerFsScopedImpl has a splittype strategy between this used to deal with fs and scoped storage
 */
public class DTVFile {
    private final int mId;
    private final String mDisplayName;
    private final Uri mUri;
    private final long mDate;
    private final long mSize;
    private final long mDuration;
    private final boolean mCanDelete;
    private final boolean mCanRename;

    DTVFile(int id, String displayName, Uri uri, long date, long size, long duration, boolean canDelete, boolean canRename) {
        mId = id;
        mDisplayName = displayName;
        mUri = uri;
        mDate = date;
        mSize = size;
        mDuration = duration;
        mCanDelete = canDelete;
        mCanRename = canRename;
    }

    /**
     * Negating Long.compare reverses the natural order, so larger (later) dates sort first.
     * listFiles in the controller relies on this.
     */
    static Comparator<DTVFile> getComparator() {
        return new Comparator<DTVFile>() {
            public int compare(DTVFile first, DTVFile second) {
                return Long.compare(first.getDate(), second.getDate()) * -1; // newest -> older
            }
        };
    }

    public int getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getUri() {
        return mUri;
    }

    public long getDate() {
        return mDate;
    }

    public long getSize() {
        return mSize;
    }

    @SuppressLint("DefaultLocale")
    public String getDurationText() {
        final long hours = TimeUnit.MILLISECONDS.toHours(mDuration);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(mDuration) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(mDuration) % 60;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public boolean canDelete() {
        return mCanDelete;
    }

    public boolean canRename() {
        return mCanRename;
    }
}
