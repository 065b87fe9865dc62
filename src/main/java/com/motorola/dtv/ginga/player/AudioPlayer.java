/*
 * Plays one audio source through Android MediaPlayer and reports each state change to the
 * registered listeners. The media location is the current private base location with the given URI
 * appended. prepareNeeded records that stop or abort has left MediaPlayer needing prepare before
 * it can start again: play re-prepares, and resume refuses until then. Every control does nothing
 * when MediaPlayer.create returned null.
 */
package com.motorola.dtv.ginga.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.formatter.AudioFormatter;
import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.PlayerManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioPlayer implements IPlayer {

	private Uri uri;
	private List<IPlayerListener> listeners;
	private final MediaPlayer mediaPlayer;
	private final AudioFormatter audioFormatter;
	/**
	 * Starts false because MediaPlayer.create returns an already prepared player; stop and abort
	 * set it to true.
	 */
	private boolean prepareNeeded;

	public AudioPlayer(Context context, Uri uri, Map<String, String> mapAttributes) {
		this.uri = uri;
		this.listeners = new ArrayList<IPlayerListener>();
		// create returns null on failure, which is why each control method first checks
		// mediaPlayer for null.
		mediaPlayer = MediaPlayer.create(context, Uri.parse(PrivateBaseHandler.getInstance().getCurrentLocation() + this.uri));
		this.audioFormatter = new AudioFormatter(mapAttributes,mediaPlayer);		
	}

	@Override
	public void play() throws GingaException {
		if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
			if(prepareNeeded) {
				try {
					mediaPlayer.prepare();
				} catch (IOException e) {
					// A failed prepare makes play return silently with no START notification.
					// prepareNeeded stays true, so the next play retries.
					return;
				}
				prepareNeeded = false;
			}
			// The formatter is given this player's node and applied before start on every play,
			// including replays after stop.
			audioFormatter.setNode(PlayerManager.getInstance().getNode(this));
			audioFormatter.formatMedia(null,uri);
			mediaPlayer.start();
			notifyExecutionListener(ActionTypeEnum.START);
		}
	}

	@Override
	public void stop() throws GingaException {
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			prepareNeeded = true;
			notifyExecutionListener(ActionTypeEnum.STOP);
		}
	}

	@Override
	public void pause() throws GingaException {
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			notifyExecutionListener(ActionTypeEnum.PAUSE);
		}
	}

	@Override
	public void resume() throws GingaException {
		// After stop or abort, resume does nothing; only play can restart, because it prepares
		// first.
		if(mediaPlayer != null && !prepareNeeded && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			notifyExecutionListener(ActionTypeEnum.RESUME);
		}
	}
	
	@Override
	public void abort() throws GingaException {
		// Stops and sends ABORT whenever a player exists, even when nothing is playing.
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			prepareNeeded = true;
			notifyExecutionListener(ActionTypeEnum.ABORT);
		}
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
		// Listeners are called synchronously on the caller's thread in registration order, and a
		// listener exception stops the remaining ones.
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
