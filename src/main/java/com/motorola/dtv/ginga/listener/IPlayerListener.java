/*
 * Callback contract for player lifecycle changes; only the stop notification may throw
 * GingaException.
 */
package com.motorola.dtv.ginga.listener;

import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface IPlayerListener {

	public void playerStarted();

	public void playerPaused();

	public void playerResumed();

	public void playerStopped() throws GingaException;

	public void playerAborted();

}
