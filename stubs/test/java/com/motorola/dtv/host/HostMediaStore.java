/*
 * STAND-IN (Robolectric host) for the platform's media store provider (authority "media"): the
 * video rows the recordings list reads, renames and deletes, kept in an in-memory SQLite table,
 * each with a real file under the host's shared storage (RELATIVE_PATH/DISPLAY_NAME). A recording
 * inserts a pending row, writes its file through openFile and publishes it by clearing
 * IS_PENDING; pending rows are hidden unless the query asks for them. Thumbnails are made from
 * the file as the platform does (ThumbnailUtils, whose frames come from the host's
 * MediaMetadataRetriever). A row's URI is that of its volume with its id appended, as MediaStore
 * gives it. setFreeSpace presents the app's media folder as the phone's emulated shared storage.
 */
package com.motorola.dtv.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class HostMediaStore extends ContentProvider {
    private static final String TABLE = "video";
    private static final String DATA = MediaStore.MediaColumns.DATA;

    private SQLiteDatabase mDb;

    /** Registers a new, empty media store for this test. */
    public static HostMediaStore install() {
        return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds a video of the given size (a sparse file) under the given relative path of the primary
     * volume and returns its URI.
     */
    public Uri addVideo(String relativePath, String name, long size, long dateAddedSeconds, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSeconds);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (RandomAccessFile file = new RandomAccessFile(file(uri), "rw")) {
            file.setLength(size);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.SIZE, size);
        update(uri, values, null, null);
        return uri;
    }

    /** The file behind a row, or null if there is no such row. */
    public File file(Uri uri) {
        try (Cursor cursor = mDb.query(TABLE, new String[]{DATA}, where(uri, null), null, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /**
     * Makes the phone's emulated (internal) shared storage a volume with the given free space, as
     * StatFs reports it; the rows' files and the app's media folder are on it.
     */
    public void setFreeSpace(long bytes) {
        File root = ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        int blocks = (int) (bytes / 4096); // ShadowStatFs blocks are 4 KiB
        ShadowStatFs.registerStats(root, blocks, blocks, blocks);
        for (File dir : getContext().getExternalMediaDirs()) {
            ShadowEnvironment.setExternalStorageEmulated(dir, true);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                + " date_added INTEGER, duration INTEGER, relative_path TEXT, volume_name TEXT,"
                + " is_pending INTEGER DEFAULT 0, mime_type TEXT, owner_package_name TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = where(uri, selection);
        if (!"1".equals(uri.getQueryParameter("includePending"))) { // MediaStore.setIncludePending
            where = where == null ? "is_pending = 0" : "is_pending = 0 AND (" + where + ")";
        }
        return mDb.query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
    }

    /**
     * A new name moves the file; clearing IS_PENDING publishes the row with its file's size, as
     * the platform's scan does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = mDb.query(TABLE, new String[]{"_id", DATA}, where(uri, selection), selectionArgs,
                null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues(values);
                File file = new File(cursor.getString(1));
                String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
                if (name != null) {
                    File renamed = new File(file.getParentFile(), name);
                    if (!file.renameTo(renamed)) {
                        throw new IllegalArgumentException("cannot rename " + file);
                    }
                    row.put(DATA, renamed.getPath());
                    file = renamed;
                }
                Boolean pending = values.getAsBoolean(MediaStore.MediaColumns.IS_PENDING);
                if (pending != null && !pending) {
                    row.put(MediaStore.MediaColumns.SIZE, file.length());
                }
                count += mDb.update(TABLE, row, "_id = " + cursor.getLong(0), null);
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = mDb.query(TABLE, new String[]{DATA}, where(uri, selection), selectionArgs,
                null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return mDb.delete(TABLE, where(uri, selection), selectionArgs);
    }

    /** A new row of the URI's volume, its (empty) file under the shared storage, owned by the app. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String volume = MediaStore.getVolumeName(uri);
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.VOLUME_NAME, volume);
        row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        File dir = new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        row.put(DATA, file.getPath());
        row.put(MediaStore.MediaColumns.SIZE, 0);
        return ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), mDb.insert(TABLE, null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** A thumbnail (ContentResolver.loadThumbnail): a frame of the video, as a PNG. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        File file = file(uri);
        if (size == null || file == null || !mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        }
        try {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file, new Size(size.x, size.y), signal);
            File png = File.createTempFile("thumbnail", ".png", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(png)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, png.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    /** A URI ending in a number names one row; the selection then applies within it. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(last);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }
}
