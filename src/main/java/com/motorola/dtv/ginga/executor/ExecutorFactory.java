/*
 * Picks the executor for a presentation node by its runtime type. A media node gets an executor
 * backed by the shared task map, and a switch node gets one that resolves its bind rules.
 */
package com.motorola.dtv.ginga.executor;

import android.content.Context;

import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLSwitch;

import java.util.Map;

public class ExecutorFactory {

	public static IExecutor getExecutor(NCLNode runObject, Context context,
			Map<String, Object> runningTasks) {
		IExecutor ret = null;
		if (runObject instanceof NCLMedia) {
			ret = new NCLMediaExecutor(runObject, context, runningTasks);
		} else if (runObject instanceof NCLSwitch) {
			ret = new NCLSwitchExecutor(runObject);
		}
		// Stays null for any node that is neither a media nor a switch, so callers must check the
		// result before using it.
		return ret;
	}
}
