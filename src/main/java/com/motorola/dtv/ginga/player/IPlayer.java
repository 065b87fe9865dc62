/*
 * Common contract for media players: playback controls that may throw GingaException, listener
 * registration, and a notify method that reports a given action to the registered listeners.
 */
package com.motorola.dtv.ginga.player;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface IPlayer {

	public void play() throws GingaException;
	public void stop() throws GingaException;
	public void pause() throws GingaException;
	public void resume() throws GingaException;
	public void abort() throws GingaException;

	public void addExecutionListener(IPlayerListener listener);
	public void removeExecutionListener(IPlayerListener listener);
	public void notifyExecutionListener(ActionTypeEnum action) throws GingaException;
}
