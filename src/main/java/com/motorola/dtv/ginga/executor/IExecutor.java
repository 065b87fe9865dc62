/*
 * Declares the lifecycle actions an executor applies to one node. Start, stop, abort and set
 * receive execution parameters, such as a delay or a property name and value.
 */
package com.motorola.dtv.ginga.executor;

import com.motorola.dtv.ginga.model.NCLExecutionParameters;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface IExecutor {
	public void start(NCLExecutionParameters executionParameter) throws GingaException;
	public void stop(NCLExecutionParameters executionParameters) throws GingaException;
	/**
	 * Pause and resume take no parameters, so these two actions cannot carry a delay.
	 */
	public void pause() throws GingaException;
	public void resume() throws GingaException;
	public void abort(NCLExecutionParameters executionParameter) throws GingaException;
	public void set(NCLExecutionParameters executionParameter) throws GingaException;
}
