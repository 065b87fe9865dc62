/*
 * Drives one media node through its lifecycle. Each node id maps to a RunThread in the task map
 * passed in by the caller. Start creates a player and a RunThread, runs it on a new thread and
 * registers it under the node id. The other actions look up that registered RunThread and forward
 * to it, while set only updates a property on the media model.
 */
package com.motorola.dtv.ginga.executor;

import android.content.Context;
import android.util.Log;

import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.enums.StateEnum;
import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.manager.PlayerManager;
import com.motorola.dtv.ginga.model.NCLExecutionParameters;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IPlayer;
import com.motorola.dtv.ginga.scheduler.Scheduler;
import com.motorola.dtv.ginga.util.RunThread;

import java.util.Map;

public class NCLMediaExecutor implements IExecutor {

	private NCLNode runObject;

	private Context context;

	/**
	 * Shared with the caller. It maps node ids to their RunThread, and the start state check
	 * relies on the entry that the previous start left here.
	 */
	private Map<String, Object> runningTasks;

	public NCLMediaExecutor(NCLNode runObject, Context context,
			Map<String, Object> runningTasks) {
		super();
		this.context = context;
		this.runningTasks = runningTasks;
		this.runObject = runObject;
	}

	@Override
	public void start(NCLExecutionParameters executionParameter) throws GingaException {
		try {
			// In NCL a start on a media that is already occurring has no effect.
			RunThread running = (RunThread) this.runningTasks.get(this.runObject.getId());
			StateEnum state = running == null ? StateEnum.STOPPED : running.getState();
			// Only a node that is stopped, aborted, waiting or has never run may start again. Any
			// other state returns without creating a second player.
			if (state != StateEnum.STOPPED && state != StateEnum.ABORTED && state != StateEnum.WAITING) {
				return;
			}
			IPlayer player = PlayerManager.getInstance().getPlayer(context, runObject);
			final RunThread starter = new RunThread(player, runObject, executionParameter);
			// The listener is added before the thread starts, so the scheduler receives every
			// event the run produces.
			starter.addExecutionListener(Scheduler.getInstance());
			new Thread(starter).start();
			// The new RunThread replaces any earlier entry for this id, so later stop, pause and
			// abort calls act on the latest run.
			this.runningTasks.put(this.runObject.getId(), starter);
		} catch (Exception exceptionStack) {
			throw new GingaException("Error while trying to start the event", exceptionStack);
		}
	}

	@Override
	public void stop(final NCLExecutionParameters executionParameters) throws GingaException {
		try {
			// The stop runs on its own thread, so the caller does not wait out the delay. A
			// failure there is logged and ends the current application instead of reaching the
			// caller.
			new Thread(new Runnable() {
				public void run() {
					RunThread starter = (RunThread) NCLMediaExecutor.this.runningTasks.get(NCLMediaExecutor.this.runObject.getId());
					if(starter != null) {
						try {
							starter.stopPlayer(executionParameters.getDelay());
						} catch (GingaException e) {
							Log.v("MEDIA_EXECUTOR", e.getMessage());
							Ginga.getInstance().stopApplication(PrivateBaseHandler.getInstance().getCurrentAppId());
						}
					}
				}
			}).start();
		} catch (Exception exceptionStack) {
			throw new GingaException("Error while trying to stop the event", exceptionStack);
		}
	}

	@Override
	public void pause() throws GingaException {
		// Nothing happens if no task is registered for this node id; the same holds for resume
		// and abort.
		RunThread starter = (RunThread) NCLMediaExecutor.this.runningTasks.get(NCLMediaExecutor.this.runObject.getId());
		if (starter == null) {
			return;
		}
		starter.pausePlayer();
	}

	@Override
	public void resume() throws GingaException {
		RunThread starter = (RunThread) NCLMediaExecutor.this.runningTasks.get(NCLMediaExecutor.this.runObject.getId());
		if (starter == null) {
			return;
		}
		starter.resumePlayer();
	}

	@Override
	public void abort(NCLExecutionParameters executionParameter) throws GingaException {
		RunThread starter = (RunThread) NCLMediaExecutor.this.runningTasks.get(NCLMediaExecutor.this.runObject.getId());
		if (starter == null) {
			return;
		}
		starter.abortPlayer(executionParameter.getDelay());
	}

	@Override
	public void set(NCLExecutionParameters executionParameter) {
		// The cast assumes a media node, which is the only kind the factory pairs with this
		// executor.
		NCLMedia nclMedia = (NCLMedia) runObject;
		nclMedia.updatePropertyValue(executionParameter.getInterfaceName(), executionParameter.getInterfaceValue());
	}
}
