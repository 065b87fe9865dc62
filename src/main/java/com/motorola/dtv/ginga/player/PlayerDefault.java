/*
 * Stands in as a player that shows nothing: play attaches an empty FrameLayout to the Ginga base
 * view, and the visibility, stop, pause, resume, abort, focus and source calls all return without
 * effect. It keeps a listener list like the other players, but none of its own methods notify it,
 * so listeners hear only events passed to notifyExecutionListener directly.
 */
package com.motorola.dtv.ginga.player;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.List;

/**
 * A default class for players that does nothing. Used when the runtime engine
 * cannot handle certain media types.
 * 
 * 
 */
public class PlayerDefault implements IFramedPlayer {

	/**
	 * Variable for setting the frameLayout
	 */
	private FrameLayout frameLayout;
	/**
	 * Variable for adding the listeners
	 */
	private List<IPlayerListener> listeners;

	/**
	 * Player default constructor.
	 * 
	 * @param context
	 *            Android context.
	 */
	public PlayerDefault(Context context) {
		// The empty frame that play attaches; nothing in this class removes it again.
		frameLayout = new FrameLayout(context);
		listeners = new ArrayList<IPlayerListener>();
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#setVisibility(int
	 *      visibility)
	 */
	@Override
	public void setVisibility(int visibility) {
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#play()
	 */
	@Override
	public void play() {

		// Runs on the calling thread with no null check and no detach first, so a second play
		// while the frame is still attached makes addView throw because the frame already has a
		// parent.
		FrameLayout view = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		view.addView(frameLayout);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#stop()
	 */
	@Override
	public void stop() throws GingaException {

	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#pause()
	 */
	@Override
	public void pause() throws GingaException {

	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#resume()
	 */
	@Override
	public void resume() throws GingaException {

	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#abort()
	 */
	@Override
	public void abort() throws GingaException {
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IFramedPlayer#getFrameLayout()
	 */
	@Override
	public FrameLayout getFrameLayout() {
		return frameLayout;
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IFramedPlayer#setFrameLayout(android.widget.FrameLayout)
	 */
	@Override
	public void setFrameLayout(FrameLayout frameLayout) {
		this.frameLayout = frameLayout;
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#addExecutionListener(
	 *      com.motorola.dtv.ginga.listener.IPlayerListener listener)
	 */
	@Override
	public void addExecutionListener(IPlayerListener listener) {
		listeners.add(listener);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#removeExecutionListener(
	 *      com.motorola.dtv.ginga.listener.IPlayerListener listener)
	 */
	@Override
	public void removeExecutionListener(IPlayerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#notifyExecutionListener(
	 *      com.motorola.dtv.ginga.enums.ActionTypeEnum ate)
	 */
	@Override
	public void notifyExecutionListener(ActionTypeEnum ate)
			throws GingaException {
		// Unlike ImagePlayer, this iterates the live list without synchronizing, so a listener
		// must not add or remove listeners from inside its callback or the loop fails with a
		// ConcurrentModificationException.
		for (IPlayerListener listener : listeners) {
			switch (ate) {
			case START:
				listener.playerStarted();
				break;
			case PAUSE:
				listener.playerPaused();
				break;
			case ABORT:
				listener.playerAborted();
				break;
			case STOP:
				listener.playerStopped();
				break;
			case RESUME:
				listener.playerResumed();
			default:
				break;
			}
		}
	}

	/**
	 * Focus highlighting is ignored; there is no image to border.
	 */
	@Override
	public void setFocus(boolean focus, int originalPad, int orinalCol,
			float borderAlpha) {
		
	}

	@Override
	public void changeSrc(final Uri uri, final int focusBorderWidith) {
		
	}

}
