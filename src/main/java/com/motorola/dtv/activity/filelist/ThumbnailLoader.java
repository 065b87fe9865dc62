package com.motorola.dtv.activity.filelist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.motorola.dtv.R;
import com.motorola.dtv.storage.StorageController;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Decodes and loads thumbnails from stored video file, loading them onto a UI thread.
 */
public class ThumbnailLoader {

    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024; // 20MB

    private static final int QUEUE_MAX_SIZE = 10;


    private static class ThumbRequest {
        int id;
        ImageView view;
        Uri uri;
        int viewHeight;
    }


    private final Activity mActivity;
    // memory cache
    private final LruCache<Uri, Bitmap> mCache;

    private final BitmapDiskCache mDiskCache;

    // queue to store images required to be loaded
    private final Queue<ThumbRequest> mQueue = new LinkedList<>();

    private final Object mLock = new Object();
    private boolean mIsPaused = false;
    private boolean mIsRunning = false;
    private volatile ThumbnailThread mThread;
    // held by a worker for its whole run, so a new worker starts only after the old one closed
    private final Object mWorkerLock = new Object();

    ThumbnailLoader(Activity activity) {
        mActivity = activity;
        // The LruCache budget is in bytes because sizeOf below returns each bitmap's byte count.
        // For example, a 256 MB heap gives a 64 MB memory cache.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 4);
        mCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                return value.getByteCount();
            }
        };
        mDiskCache = new BitmapDiskCache(
                new File(activity.getCacheDir(), DISK_CACHE_SUBDIR), DISK_CACHE_SIZE);
    }

    void loadImage(Uri uri, int id, ImageView imageView, int viewHeight) {
        // The UI-thread delivery compares this tag to the request's uri by identity. A view reused
        // for another item therefore ignores results that arrive late.
        imageView.setTag(uri);

        final Bitmap bmp = mCache.get(uri);
        if (bmp != null) {
            // retrieve from cache
            imageView.setImageBitmap(bmp);
        } else {
            // Clears whatever a reused view was showing until its own thumbnail arrives.
            imageView.setImageBitmap(null);
            ThumbRequest request = new ThumbRequest();
            request.id = id;
            request.view = imageView;
            request.viewHeight = viewHeight;
            request.uri = uri;

            // update thread
            synchronized (mLock) {
                mQueue.add(request);

                // don't load too many
                if (mQueue.size() > QUEUE_MAX_SIZE) {
                    mQueue.remove();
                }
                // Wakes the worker if it is waiting on mLock for work.
                mLock.notifyAll();
            }
        }
    }

    /**
     * Only one worker thread is created. Its loop runs while mIsRunning is set and mThread is itself.
     */
    public void start() {
        if (!mIsRunning) {
            // Set before the worker starts: its loop ends at once while the flag is still false.
            mIsRunning = true;
            if (mThread == null) {
                mThread = new ThumbnailThread();
                mThread.setName("ThumbnailThread");
                mThread.start();
            }
        }
    }

    /**
     * The interrupt and notify both get a waiting worker out of wait(). Dropping the reference
     * lets a later start() create a fresh thread.
     */
    public void stop() {
        if (mIsRunning) {
            mIsRunning = false;

            if (mThread != null) {
                mThread.interrupt();
            }
            synchronized (mLock) {
                mLock.notifyAll();
            }
            mThread = null;
        }
    }

    /**
     * While paused, requests still queue up but the worker stays in wait().
     */
    public void pause() {
        if (!mIsPaused) {
            mIsPaused = true;
        }
    }

    void resume() {
        if (mIsPaused) {
            mIsPaused = false;
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    }


    private class ThumbnailThread extends Thread {
        @Override
        public void run() {
            super.run();
            synchronized (mWorkerLock) {
                // The disk cache is opened and closed on the worker thread only.
                mDiskCache.init();
                while (mIsRunning && mThread == this) {
                    // thread waits until there are images in the queue to be decoded
                    synchronized (mLock) {
                        // Waiting in a loop re-checks the condition after every wake-up. An interrupt
                        // breaks out even when paused or the queue is empty.
                        while (mIsPaused || mQueue.size() == 0) {
                            try {
                                mLock.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    // Checked again because the wait may have ended through an interrupt rather than
                    // new work.
                    ThumbRequest request = null;
                    synchronized (mLock) {
                        if (!mIsPaused && mQueue.size() > 0) {
                            request = mQueue.poll();
                        }
                    }
                    if (request != null) {
                        performLoading(request);
                    }
                }
                mDiskCache.close();
            }
        }

        /**
         * Loads the thumbnail from the disk cache or the storage, scales it to the view height,
         * caches it and shows it on the UI thread if the view still expects it.
         */
        private void performLoading(final ThumbRequest request) {

            Bitmap thumbnail = null;
            Bitmap originalThumbnail = null;

            // Check that request is in the cache
            String uriPath = request.uri.getPath();
            // The disk cache is keyed by path. A uri without a path skips the lookup and is always
            // read from storage.
            if (uriPath != null) {
                thumbnail = mDiskCache.get(uriPath);
            }

            if (thumbnail == null) {
                // Retrieve the thumbnail at original size
                originalThumbnail =
                        StorageController.getInstance().getThumbnail(mActivity, request.uri, request.id);

                // Prepare to scale the bitmap to the given height, scaling the width proportionally
                if (originalThumbnail != null) {
                    // Scales to the view height and keeps the aspect ratio. For example, a 320x180
                    // frame in a 90-pixel view gives ratio 0.5 and width 160. Using ceil keeps
                    // very narrow frames from rounding down to width 0.
                    float ratio =
                            (float) request.viewHeight / originalThumbnail.getHeight();
                    int newWidth =
                            (int) Math.ceil(originalThumbnail.getWidth() * ratio);
                    thumbnail = Bitmap.createScaledBitmap(originalThumbnail, newWidth,
                            request.viewHeight, false);
                }

                if (thumbnail != null) {
                    mDiskCache.put(request.uri.getPath(), thumbnail); // cache it
                }
            }

            // Supply the thumbnail in the memory cache
            if (thumbnail != null) {
                mCache.put(request.uri, thumbnail);
            }

            // the unscaled frame is no longer needed
            if (originalThumbnail != null && thumbnail != originalThumbnail) {
                originalThumbnail.recycle();
            }

            final Bitmap newBitmap = thumbnail;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is shown only if the view still expects this uri. A null result
                    // clears the image.
                    if (request.view.getTag() == request.uri) {
                        request.view.setImageBitmap(newBitmap);
                        request.view.setBackgroundColor(mActivity.getColor(R.color.transparent));
                    }
                }
            });
        }
    }
}
