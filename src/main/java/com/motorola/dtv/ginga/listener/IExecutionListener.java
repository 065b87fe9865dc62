/*
 * Callback contract through which node lifecycle changes (start, pause, resume, stop, abort) are
 * reported, each passing the affected NCLNode.
 */
package com.motorola.dtv.ginga.listener;

import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface IExecutionListener {
	
	public void eventStarted(NCLNode node);
	
	public void eventPaused(NCLNode node);
	
	public void eventResumed(NCLNode node);
	
	public void eventStopped(NCLNode node) throws GingaException;
	
	public void eventAborted(NCLNode node);

}
