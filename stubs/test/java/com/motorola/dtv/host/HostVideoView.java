/*
 * STAND-IN (Robolectric host) for a shown VideoView (intro pages, mod-not-connected screen, NCL
 * video): a device decodes and shows the clip; here the clip and the play state are only kept.
 * It extends HostSurfaceView, as VideoView extends SurfaceView: Robolectric's own ShadowVideoView
 * cannot be cast to HostSurfaceView when VideoView's constructor asks SurfaceView for its holder.
 */
package com.motorola.dtv.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class HostVideoView extends HostSurfaceView {
    private Uri mUri;
    private boolean mPlaying;
    private int mPosition;

    @Implementation
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    }

    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    }

    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    @Implementation
    protected void setVideoPath(String path) {
        mUri = Uri.parse(path);
    }

    @Implementation
    protected void setVideoURI(Uri uri) {
        mUri = uri;
        mPosition = 0;
    }

    @Implementation
    protected void start() {
        mPlaying = mUri != null;
    }

    @Implementation
    protected void pause() {
        mPlaying = false;
    }

    @Implementation
    protected void resume() {
        mPlaying = mUri != null;
    }

    @Implementation
    protected void suspend() {
        mPlaying = false;
    }

    @Implementation
    protected void stopPlayback() {
        mPlaying = false;
        mUri = null;
    }

    @Implementation
    protected boolean isPlaying() {
        return mPlaying;
    }

    @Implementation
    protected boolean canPause() {
        return true;
    }

    @Implementation
    protected void seekTo(int msec) {
        mPosition = msec;
    }

    @Implementation
    protected int getCurrentPosition() {
        return mPosition;
    }

    @Implementation
    protected int getDuration() {
        return -1;
    }

    /** The clip last set, or null. */
    public Uri getVideoUri() {
        return mUri;
    }
}
