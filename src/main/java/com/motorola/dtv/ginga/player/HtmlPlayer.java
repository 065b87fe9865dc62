/*
 * Shows a local HTML file in a WebView inside a ScrollView, held in this player's own FrameLayout,
 * which is attached to the Ginga base view. play builds fresh views on the calling thread, then
 * posts UI-thread work that releases the previous views and attaches the frame once. stop clears
 * the view fields and posts removal of the frame and destruction of the old WebView. Listeners are
 * notified right after posting, so they can run before the screen changes. Pause, resume, abort
 * and the framed-player extras do nothing.
 */
package com.motorola.dtv.ginga.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.List;

public class HtmlPlayer implements IFramedPlayer {

	/**
	 * Container for the scroll view. setFrameLayout replaces it, and play and stop use whichever
	 * one is current.
	 */
	private FrameLayout frameLayout;
	private Uri uri;
	private List<IPlayerListener> listeners;
	private ScrollView scrollView;
	private WebView webView;

	public HtmlPlayer(Context context, Uri uri) {
		this.frameLayout = new FrameLayout(context);
		this.uri = uri;
		this.listeners = new ArrayList<IPlayerListener>();
	}
	
	@Override
	public void play() throws GingaException {
		try {
			// This assumes the base view is a FrameLayout whose context is an Activity. Otherwise
			// the ClassCastException is caught below and rethrown as GingaException.
			final FrameLayout frmLayout = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
			// The previous views are captured before the fields are overwritten so that the posted
			// task can detach and destroy them, and a repeated play replaces the old page rather
			// than stacking it.
			final ScrollView oldScrlView = this.scrollView;
			final WebView oldWbvView = this.webView;
			ScrollView scrlView = new ScrollView(frameLayout.getContext());
			scrlView.setFillViewport(true);
			WebView wbvView = new WebView(frameLayout.getContext());
			// Only the URI's path is used, loaded as a local file.
			wbvView.loadUrl("file:///" + this.uri.getPath());
			scrlView.addView(wbvView);
			frameLayout.addView(scrlView);
			this.scrollView = scrlView;
			this.webView = wbvView;
			((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					releaseView(oldScrlView, oldWbvView);
					// The frame is attached only when it has no parent, so a second play does not
					// add it twice.
					if (frameLayout.getParent() == null) {
						frmLayout.addView(frameLayout);
					}
				}
			});
			notifyExecutionListener(ActionTypeEnum.START);
		} catch(Exception err) {
			throw new GingaException("Error while trying to play the HTML. " + err.getMessage(), err);
		}
	}

	@Override
	public void stop() throws GingaException {
		// Unlike play, stop has no try block, so a failed cast or post propagates unwrapped.
		final FrameLayout frmLayout = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
		final ScrollView oldScrlView = this.scrollView;
		final WebView oldWbvView = this.webView;
		// The fields are cleared before the UI task runs, so a play that follows at once finds no
		// old views to release.
		this.scrollView = null;
		this.webView = null;
		((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frmLayout.removeView(frameLayout);
				releaseView(oldScrlView, oldWbvView);
			}
		});
		notifyExecutionListener(ActionTypeEnum.STOP);
	}

	/**
	 * Detaches the scroll view from whatever parent holds it and destroys the WebView. Either
	 * argument may be null, as on the first play or after stop.
	 */
	private void releaseView(ScrollView scrlView, WebView wbvView) {
		if (scrlView != null && scrlView.getParent() != null) {
			((ViewGroup) scrlView.getParent()).removeView(scrlView);
		}
		if (wbvView != null) {
			wbvView.destroy();
		}
	}

	@Override
	public void pause() throws GingaException { /*! Not Implemented*/ }
	@Override
	public void resume() throws GingaException { /*! Not Implemented*/ }
	@Override
	public void abort() throws GingaException { /*! Not Implemented*/ }

	@Override
	public void setVisibility(int visibility) { /*! Not Implemented*/ }
	@Override
	public void setFocus(boolean hasFocus, int focusBorderWidth, int focusBorderColor, float focusBorderTransparency) { /*! Not Implemented*/ }
	@Override
	public void changeSrc(Uri src, int time) { /*! Not Implemented*/ }
	
	@Override
	public FrameLayout getFrameLayout() {
		return frameLayout;
	}
	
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

	@Override
	public void notifyExecutionListener(ActionTypeEnum action) throws GingaException {
		for (IPlayerListener listener : listeners) {
			switch(action){
				case START: listener.playerStarted();break;
				case PAUSE: listener.playerPaused();break;
				case ABORT: listener.playerAborted();break;
				case STOP: listener.playerStopped();break;
				case RESUME: listener.playerResumed();break;
				default: break;
			}
		}
	}
}
