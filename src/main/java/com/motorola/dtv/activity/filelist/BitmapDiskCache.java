/*
 * Stores bitmaps on disk through a DiskLruCache so that a bitmap saved under a string key can be
 * read back later. init must run before put or get do anything. Until init succeeds, and again
 * after close, put does nothing and get returns null. Each bitmap is compressed to PNG,
 * Base64-encoded and saved as the only string value of an entry whose key is the MD5 hex digest of
 * the caller's key.
 */
package com.motorola.dtv.activity.filelist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jakewharton.disklrucache.DiskLruCache;
import com.motorola.dtv.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class BitmapDiskCache {

    private static final String TAG = BitmapDiskCache.class.getSimpleName();

    private File mCacheDir;
    private int mMaxSize;
    /**
     * Null before init, after close, or when opening failed; put and get check it before every
     * use.
     */
    private DiskLruCache mDiskLruCache;

    BitmapDiskCache(File cacheDir, int maxSize) {
        mCacheDir = cacheDir;
        mMaxSize = maxSize;
    }

    void init() {
        try {
            // Uses app version 1 and one value per entry, so index 0 holds the encoded bitmap.
            // mMaxSize is the byte budget; past it, the least recently used entries are evicted.
            mDiskLruCache = DiskLruCache.open(mCacheDir, 1, 1, mMaxSize);
        } catch (IOException e) {
            Logger.e(TAG, "Error creating disk cache");
        }
    }

    void close() {
        if (mDiskLruCache != null) {
            try {
                mDiskLruCache.close();
            } catch (IOException e) {}
            mDiskLruCache = null;
        }
    }

    void put(String key, Bitmap bitmap) {
        if (mDiskLruCache != null) {
            String uniqueKey = getKeyHash(key);
            if (uniqueKey != null &&
                bitmapToString(bitmap) != null) {
                try {
                    // edit returns null while another edit of the same key is still open, and in
                    // that case the write is skipped.
                    DiskLruCache.Editor editor = mDiskLruCache.edit(uniqueKey);
                    if (editor != null) {
                        try {
                            editor.set(0, bitmapToString(bitmap));
                        } catch (IOException e) {
                            // Aborting releases the pending edit so the key can be edited again.
                            // The exception is then rethrown so the outer handler logs it.
                            editor.abort();
                            throw e;
                        }
                        editor.commit();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Error adding entry to cache");
                }
            }
        }
    }

    Bitmap get(String key) {
        if (mDiskLruCache != null) {
            String uniqueKey = getKeyHash(key);
            if (uniqueKey != null) {
                try {
                    DiskLruCache.Snapshot value = mDiskLruCache.get(uniqueKey);
                    if (value != null) {
                        String bitmapStr = value.getString(0);
                        if (bitmapStr != null) {
                            return stringToBitmap(bitmapStr);
                        }
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Error reading entry from cache");
                }
            }
        }

        return null;
    }

    private String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return Base64.encodeToString(outStream.toByteArray(), 0);
    }

    private Bitmap stringToBitmap(String base64Str) {
        byte[] encodeByte = Base64.decode(base64Str, 0);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

    private String getKeyHash(String key) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(key.getBytes());
            // Signum 1 reads the digest as a positive number. %032x pads with zeros, so a digest
            // whose first byte is 0x00 still gives 32 lowercase hex digits, which fit the key
            // characters DiskLruCache accepts.
            return String.format("%032x", new BigInteger(1, messageDigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "Error calculating cache key hash");
            return null;
        }
    }
}
