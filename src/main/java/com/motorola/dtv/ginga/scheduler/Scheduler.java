/*
 * Runs an NCL presentation by turning port and link actions into executor calls and by reacting to
 * the executors' state callbacks. runAction(START) starts the port components. Each begin, end,
 * pause, resume or abort callback, and each remote key click, is matched against the connector
 * events in NCLEventBase, and every event that becomes ready runs its actions through the executor
 * that ExecutorFactory returns for each node. Key clicks also move focus or selection and start
 * Lua key and selection players on the UI thread. setDefaultView should come first, since the
 * context it stores is passed to every executor and Lua player. The runningTasks map and the
 * documentStopped and firstFocusAllowed flags are shared between these paths.
 */
package com.motorola.dtv.ginga.scheduler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.enums.ConditionTypeEnum;
import com.motorola.dtv.ginga.enums.EventOriginEnum;
import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.enums.RemoteKeyEnum;
import com.motorola.dtv.ginga.event.FocusEvent;
import com.motorola.dtv.ginga.event.NCLEvent;
import com.motorola.dtv.ginga.event.NCLEventBase;
import com.motorola.dtv.ginga.event.SelectionEvent;
import com.motorola.dtv.ginga.event.UserEvent;
import com.motorola.dtv.ginga.executor.ExecutorFactory;
import com.motorola.dtv.ginga.executor.IExecutor;
import com.motorola.dtv.ginga.listener.IExecutionListener;
import com.motorola.dtv.ginga.lua.player.LuaPlayer;
import com.motorola.dtv.ginga.manager.FocusManager;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.manager.SelectionManager;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLEventAction;
import com.motorola.dtv.ginga.model.NCLExecutionParameters;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.util.NCLUtils;
import com.motorola.dtv.ginga.util.RunThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class Scheduler implements View.OnClickListener, IExecutionListener {

	private final FocusManager focusManager;

	/**
	 * Created eagerly; reset and dispose replace it, so a caller still holding the old reference
	 * keeps the old state.
	 */
	private static Scheduler instance = new Scheduler();
	/**
	 * Filled on the first selection in startUserEvents and null until then.
	 */
	private SelectionManager selectionManager;

	private Scheduler() {
		focusManager = FocusManager.getInstance();
	}

	/**
	 * Set by stopEvents and only cleared by building a new instance; while true, eventStopped
	 * calls focusManager.update instead of eventStopNotification.
	 */
	private boolean documentStopped = false;

	/**
	 * Cleared once executeFirstFocused reports success and set again by every STOP action.
	 */
	private boolean firstFocusAllowed = true;

	public static Scheduler getInstance() {
		return instance;
	}

	private int defaultViewWidth;

	private int defaultViewHeight;

	/**
	 * Null until setDefaultView has run.
	 */
	private Context context;

	/**
	 * Handed to ExecutorFactory on every lookup; the stop, pause and resume loops cast every value
	 * to RunThread.
	 */
	private final Map<String, Object> runningTasks = new HashMap<String, Object>();

	/**
	 * Only START has an effect: each port event's start-role action starts all of its components,
	 * each with fresh parameters that carry only the media timing. Any other action leaves the
	 * loop idle.
	 */
	public void runAction(ActionTypeEnum action) throws GingaException {
		List<NCLEvent> ports = NCLEventBase.getInstance().getEvents(
				EventOriginEnum.PORTS);
		for (NCLEvent nclEvent : ports) {
			if (action == ActionTypeEnum.START) {
				NCLEventAction eventAction = nclEvent
						.getActionByRole(ActionTypeEnum.START.getValue());
				for (NCLNode node : eventAction.getComponents()) {
					NCLExecutionParameters executionParameters = new NCLExecutionParameters();
					executionParameters.setActionType(ActionTypeEnum.START);
					includeTimingParameters(executionParameters, node);
					runAction(ActionTypeEnum.START, node, executionParameters);
				}
			}
		}
	}

	public void setDefaultView(View view, int width, int height) {
		this.context = view.getContext();
		this.defaultViewWidth = width;
		this.defaultViewHeight = height;
		LayoutManager.getInstance().setDefaultView(view, width, height);
	}

	public int getDefaultViewWidth() {
		return defaultViewWidth;
	}

	public int getDefaultViewHeight() {
		return defaultViewHeight;
	}

	/**
	 * Synchronized, so two matching passes on this instance never interleave.
	 */
	private synchronized void runEventsThatMatches(ConditionTypeEnum condition,
			NCLNode object, String value) throws GingaException {
		runMatchedEventsRecursively(condition, object, value, 0);
	}

	/**
	 * Walks the connector events by index, one recursion level per event, and reads the list size
	 * again at each step. A failure is held until the later events have run. So if events 0 and 1
	 * both fail, the error from event 1 escapes and the one from event 0 is dropped.
	 */
	private void runMatchedEventsRecursively(ConditionTypeEnum condition,
			NCLNode object, String value, int currentEventIndex)
			throws GingaException {
		if (NCLEventBase.getInstance().getEvents(EventOriginEnum.CONNECTORS) == null
				|| NCLEventBase.getInstance()
						.getEvents(EventOriginEnum.CONNECTORS).size() <= currentEventIndex)
			return;
		NCLEvent currentEvent = NCLEventBase.getInstance()
				.getEvents(EventOriginEnum.CONNECTORS).get(currentEventIndex);
		// Must come before checkEventStatus, because readiness is read from the conditions this
		// call updates.
		currentEvent.removeOnMatch(condition, object, value);
		GingaException failure = null;
		try {
			checkEventStatus(currentEvent);
		} catch (GingaException e) {
			Log.v("SCHEDULER", "Error while running a matched link. "
					+ e.getMessage());
			failure = e;
		}
		runMatchedEventsRecursively(condition, object, value,
				currentEventIndex + 1);
		if (failure != null)
			throw failure;

	}

	/**
	 * Tries the first focus on every call, whether or not the event is ready. A ready event backs
	 * up its conditions and then runs its actions; it must hold at least one action.
	 */
	public void checkEventStatus(NCLEvent event) throws GingaException {
		callFirstFocus();
		if (event.isReadyToRun()) {
			event.createBackupConditions();

			if (event.getActions().size() > 1) {
				if (event.getActionOperator().equals("seq")) {
					// The chain must exist before the first action runs, so that the first
					// action's begin callback can already match it.
					createSequentialEvents(event.getActions());
					runEvent(event.getActions().get(0));
				} else {
					for (NCLEventAction action : event.getActions()) {
						runEvent(action);
					}
				}
			} else {
				runEvent(event.getActions().get(0));
			}
		}
	}

	/**
	 * Executes the first focus once a descriptor can take it, until a stop action allows it again.
	 * 
	 * @throws GingaException
	 *             when the first focus cannot be executed
	 */
	private void callFirstFocus() throws GingaException {
		if (firstFocusAllowed) {
			// Stays allowed until a descriptor could take the focus.
			firstFocusAllowed = !focusManager.executeFirstFocused();
		}
	}

	/**
	 * For actions A, B and C this adds two events: any state change of A's first component starts
	 * B, and any of B's starts C. Only the first component of each action takes part.
	 */
	private void createSequentialEvents(List<NCLEventAction> actions) {
		for (int i = 1; i < actions.size(); i++) {
			NCLEvent event = new NCLEvent(EventOriginEnum.CONNECTORS);
			NCLEventAction nclEventAction = actions.get(i);
			NCLEventAction lastAction = actions.get(i - 1);

			event.addCondition(ConditionTypeEnum.ON_END.getValue(),
					lastAction.getComponents().get(0));
			event.addCondition(ConditionTypeEnum.ON_ABORT.getValue(),
					lastAction.getComponents().get(0));
			event.addCondition(ConditionTypeEnum.ON_RESUME.getValue(),
					lastAction.getComponents().get(0));
			event.addCondition(ConditionTypeEnum.ON_PAUSE.getValue(),
					lastAction.getComponents().get(0));
			event.addCondition(ConditionTypeEnum.ON_BEGIN.getValue(),
					lastAction.getComponents().get(0));

			// With "or", B starts as soon as A begins, not only once A ends.
			event.setConditionOperator("or");

			event.addAction(nclEventAction.getRole(), nclEventAction
					.getComponents().get(0));

			NCLEventBase.getInstance().addEvent(event);
		}
	}

	private void runEvent(NCLEventAction nclAction) throws GingaException {
		// Each component gets its own parameters object, so a duration read from one media's
		// explicitDur does not stay for later nodes that have none.
		for (NCLNode node : nclAction.getComponents()) {
			NCLExecutionParameters executionParameters = createExecutionParameters(nclAction);
			includeTimingParameters(executionParameters, node);

			executionParameters.setInterfaceName(nclAction.getInterfaceName());
			executionParameters.setInterfaceValue(nclAction.getValue());

			// Locale.US keeps the upper-casing of the role fixed, so that "start" maps to START on
			// every device locale; a role that names no constant makes valueOf throw
			// IllegalArgumentException.
			runAction(ActionTypeEnum.valueOf(nclAction.getRole().toUpperCase(
					Locale.US)), node, executionParameters);
		}
	}

	/**
	 * Only media with a descriptor change the duration. A descriptor parameter explicitDur is
	 * parsed to seconds and cut to an int; otherwise a positive descriptor duration in
	 * milliseconds is divided by 1000, so 2500 ms becomes 2. Any failure comes back as a
	 * GingaException.
	 */
	private void includeTimingParameters(
			NCLExecutionParameters executionParameters, NCLNode node)
			throws GingaException {
		if ((node instanceof NCLMedia)) {
			NCLMedia media = (NCLMedia) node;
			try {
				if (media.getDescriptor() != null) {
					String duration = (String) media.getDescriptor()
							.getDescriptorParameters().get("explicitDur");
					if (duration != null) {
						executionParameters.setExplicitDuration((int) NCLUtils
								.getSecondsValue(duration));
					} else if (media.getDescriptor().getExplicitDuration() > 0) {
						// The explicitDur attribute of the descriptor, kept in milliseconds.
						executionParameters.setExplicitDuration((int) (media
								.getDescriptor().getExplicitDuration() / 1000));
					}
				}
			} catch (Exception e) {
				throw new GingaException(
						"Error while trying to get timing parameters. "
								+ e.getMessage(), e);
			}
		}
	}

	private NCLExecutionParameters createExecutionParameters(
			NCLEventAction nclAction) {
		NCLExecutionParameters executionParameters = new NCLExecutionParameters();
		executionParameters.setDelay(nclAction.getDelay());
		executionParameters.setActionType(ActionTypeEnum.valueOf(nclAction
				.getRole().toUpperCase(Locale.US)));
		// Holds unless includeTimingParameters finds a duration on the media.
		executionParameters.setExplicitDuration((int) nclAction.getDuration());
		return executionParameters;
	}

	/**
	 * Nothing happens when the factory has no executor for the node. PAUSE and RESUME pass no
	 * parameters.
	 */
	public void runAction(ActionTypeEnum action, NCLNode object,
			NCLExecutionParameters parameters) throws GingaException {
		IExecutor executor = ExecutorFactory.getExecutor(object, context,
				runningTasks);
		if (executor != null) {
			switch (action) {
			case START:
				executor.start(parameters);
				break;
			case STOP:
				// Set before the stop, so the next checkEventStatus tries the first focus again.
				firstFocusAllowed = true;
				executor.stop(parameters);
				break;
			case PAUSE:
				executor.pause();
				break;
			case RESUME:
				executor.resume();
				break;
			case ABORT:
				executor.abort(parameters);
				break;
			case SET:
				executor.set(parameters);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each callback prints any matching failure instead of passing it to the executor that
	 * reported the state change.
	 */
	@Override
	public synchronized void eventStarted(NCLNode node) {
		try {
			runEventsThatMatches(ConditionTypeEnum.ON_BEGIN, node, "");
		} catch (GingaException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void eventResumed(NCLNode node) {
		try {
			runEventsThatMatches(ConditionTypeEnum.ON_RESUME, node, "");
		} catch (GingaException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void eventPaused(NCLNode node) {
		try {
			runEventsThatMatches(ConditionTypeEnum.ON_PAUSE, node, "");
		} catch (GingaException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void eventAborted(NCLNode node) {
		try {
			runEventsThatMatches(ConditionTypeEnum.ON_ABORT, node, "");
		} catch (GingaException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void eventStopped(NCLNode node) throws GingaException {
		if (!documentStopped) {
			focusManager.eventStopNotification(node);
		} else {
			focusManager.update();
		}

		try {
			runEventsThatMatches(ConditionTypeEnum.ON_END, node, "");
		} catch (GingaException e) {
			e.printStackTrace();
		}
	}

	public void setRunningDocument(NCLDocument document) {

	}

	/**
	 * The flag is set before any player stops, so eventStopped callbacks raised by those stops
	 * take the update path. The loop runs over a copy of the entries, so changes made to
	 * runningTasks while it runs do not disturb the iteration.
	 */
	public void stopEvents() throws GingaException {
		documentStopped = true;
		HashSet<Entry<String, Object>> container = new HashSet<Entry<String, Object>>(
				runningTasks.entrySet());
		Iterator<Entry<String, Object>> iterator = container.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			((RunThread) entry.getValue()).stopPlayer(0);
		}
	}

	/**
	 * Each player is resumed and then told that it has resumed, one task at a time.
	 */
	public void resumeEvents() throws GingaException {
		HashSet<Entry<String, Object>> container = new HashSet<Entry<String, Object>>(
				runningTasks.entrySet());
		Iterator<Entry<String, Object>> iterator = container.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			RunThread runThread = (RunThread) entry.getValue();
			runThread.resumePlayer();
			runThread.playerResumed();
		}
	}

	/**
	 * Mirrors resumeEvents: each player is paused, then notified.
	 */
	public void pauseEvents() throws GingaException {
		HashSet<Entry<String, Object>> container = new HashSet<Entry<String, Object>>(
				runningTasks.entrySet());
		Iterator<Entry<String, Object>> iterator = container.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			RunThread runThread = (RunThread) entry.getValue();
			runThread.pausePlayer();
			runThread.playerPaused();
		}
	}

	/**
	 * The view's tag text must be a RemoteKeyEnum constant name; views without a tag are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			try {
				RemoteKeyEnum remoteKey = RemoteKeyEnum.valueOf(v.getTag()
						.toString());
				NCLNode media = null;
				switch (remoteKey) {
				case CURSOR_DOWN:
					startUserEvents(new FocusEvent(RemoteKeyEnum.CURSOR_DOWN));
					break;
				case CURSOR_UP:
					startUserEvents(new FocusEvent(RemoteKeyEnum.CURSOR_UP));
					break;
				case CURSOR_LEFT:
					startUserEvents(new FocusEvent(RemoteKeyEnum.CURSOR_LEFT));
					break;
				case CURSOR_RIGHT:
					startUserEvents(new FocusEvent(RemoteKeyEnum.CURSOR_RIGHT));
					break;
				// Only a focused descriptor gets the selection; with none, media stays null.
				case ENTER:
					NCLDescriptor component = focusManager.getCurrentComponent();
					if (component != null) {
						media = component.getMedia();
						runLuaSelectionEvent(media);
						startUserEvents(new SelectionEvent(RemoteKeyEnum.ENTER));
					}
					break;
				default:
					break;
				}
				// Runs for every key, including the arrows. The node is set only for ENTER with a
				// focused descriptor, and the key's value is the match value.
				runEventsThatMatches(ConditionTypeEnum.ON_SELECTION, media,
						remoteKey.getValue());
				runLuaKeyEvent(remoteKey.getValue());
			} catch (GingaException e) {
				Log.v("SCHEDULER", "Error while trying to get the pressed key");
			}
		}

	}

	/**
	 * The node is cast to NCLMedia for its descriptor. The player is built on the calling thread
	 * but played on the UI thread through the base view's Activity; with no base view nothing
	 * plays.
	 */
	private void runLuaSelectionEvent(NCLNode media) {
		final LuaPlayer player = new LuaPlayer(context, media,
				EventTypeEnum.SELECTION, ((NCLMedia) media).getDescriptor(),
				null);
		FrameLayout gingaBaseView = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		if (gingaBaseView != null) {
			((Activity) gingaBaseView.getContext())
					.runOnUiThread(new Runnable() {
						@Override
						@SuppressLint("LogConditional")
						public void run() {
							try {
								player.play();
							} catch (GingaException e) {
								Log.v("SCHEDULER",
										"Error while trying to run the Lua selection event. "
												+ e.getMessage());
							}
						};
					});
		}
	}

	private void runLuaKeyEvent(String key) {
		// A key player takes no node or descriptor, only the key value.
		final LuaPlayer player = new LuaPlayer(context, key, null, null);
		FrameLayout gingaBaseView = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		if (gingaBaseView != null) {
			((Activity) gingaBaseView.getContext())
					.runOnUiThread(new Runnable() {
						@Override
						@SuppressLint("LogConditional")
						public void run() {
							try {
								player.play();
							} catch (GingaException e) {
								Log.v("SCHEDULER",
										"Error while trying to run the Lua key event. "
												+ e.getMessage());
							}
						};
					});
		}
	}

	/**
	 * Focus events move the focus directly. Selection events hand the current focus manager to the
	 * selection manager before selecting.
	 */
	private void startUserEvents(UserEvent event) throws GingaException {
		if (event instanceof FocusEvent) {
			focusManager.transitionFocus((FocusEvent) event);
		} else if (event instanceof SelectionEvent) {
			selectionManager = SelectionManager.getInstance();
			SelectionEvent selectionEvent = (SelectionEvent) event;

			selectionManager.setFocusManager(focusManager);

			selectionManager.selectionToComponent(selectionEvent);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getRunningTasks() {
		return runningTasks;
	}

	public static void reset() {
		instance = new Scheduler();
	}

	/**
	 * Replaces the shared instance just as reset does; this object keeps its own state.
	 */
	public void dispose() {
		instance = new Scheduler();
	}
}
