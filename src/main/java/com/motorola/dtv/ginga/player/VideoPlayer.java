/*
 * Plays a video file by placing a VideoView inside the player's own FrameLayout and adding that
 * layout to the shared Ginga base view. Listeners are kept in a list and notified through
 * notifyExecutionListener with the same action-to-callback mapping as TextPlayer.
 */
package com.motorola.dtv.ginga.player;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer implements IFramedPlayer {
	
	private FrameLayout frameLayout;
	private Uri uri;
	private List<IPlayerListener> listeners;

	public VideoPlayer(Context context, Uri uri) {
		this.frameLayout = new FrameLayout(context);
		this.uri = uri;
		this.listeners = new ArrayList<IPlayerListener>();
	}

	/**
	 * Builds the VideoView from frameLayout's context, starts it with only the path part of uri,
	 * and attaches it, all on the calling thread. Any failure, including a base view that is not a
	 * FrameLayout, is rethrown as GingaException with the cause's message. Each call adds a new
	 * VideoView to frameLayout.
	 */
	@Override
	public void play() throws GingaException {
    	FrameLayout frmLayout;
		try {
			frmLayout = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
			
			VideoView vwVideo = new VideoView(frameLayout.getContext());
			vwVideo.setVideoPath(this.uri.getPath());
			vwVideo.start();
			frameLayout.addView(vwVideo);
			frmLayout.addView(frameLayout);
		} catch (Exception e) {
			throw new GingaException("Error while trying to play the video. " + e.getMessage(), e);
		}
		
	}

	@Override
	public void pause() throws GingaException {

	}

	@Override
	public void stop() throws GingaException {

	}

	@Override
	public void resume() throws GingaException {

	}

	@Override
	public void abort() throws GingaException {

	}

	@Override
	public FrameLayout getFrameLayout() {
		return this.frameLayout;
	}

	/**
	 * Replaces the layout that later play calls fill and attach.
	 */
	@Override
	public void setFrameLayout(FrameLayout frameLayout) {
		this.frameLayout = frameLayout;
	}

	@Override
	public void addExecutionListener(IPlayerListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeExecutionListener(IPlayerListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Calls the callback matching the action on each registered listener, in registration order.
	 */
	@Override
	public void notifyExecutionListener(ActionTypeEnum action)
			throws GingaException {
		for (IPlayerListener listener : this.listeners) {
			switch (action) {
				case START: 	listener.playerStarted();
								break;
				case PAUSE: 	listener.playerPaused();
								break;
				case STOP: 		listener.playerStopped();
								break;
				case ABORT: 	listener.playerAborted();
								break;
				case RESUME:	listener.playerResumed();
								break;
			}
		}
	}
    @Override
    public void setVisibility(final int visibility) {

        
    }
    

    @Override
    public void changeSrc(Uri source, int duration) {
       
        
    }

    @Override
    public void setFocus(boolean isFocus,int padding,int col, float borderColor) {
        
    }

}
