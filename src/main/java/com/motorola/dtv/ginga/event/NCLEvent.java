package com.motorola.dtv.ginga.event;

import com.motorola.dtv.ginga.enums.ConditionTypeEnum;
import com.motorola.dtv.ginga.enums.EventOriginEnum;
import com.motorola.dtv.ginga.listener.ILuaAttributionListener;
import com.motorola.dtv.ginga.manager.FocusManager;
import com.motorola.dtv.ginga.manager.PlayerManager;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLEventAction;
import com.motorola.dtv.ginga.model.NCLEventCondition;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The NCLEvent like the definition at NCL specification defines the event that
 * could be a {@link NCLEventAction} or {@link NCLEventCondition}. It also like the
 * specification is represented by, at least, one condition(cause) and/or at
 * least one action(effect). Its status is checked by the {@link Scheduler}.
 */
public class NCLEvent implements ILuaAttributionListener {
	
	/**
	 * Reflect the interaction unit which is responsible for starting the process of execution of the 
	 * action at specific event.
	 */
	private List<NCLEventCondition> conditions;
	/**
	 * Working copies of the conditions, filled by createBackupConditions and emptied as matches
	 * arrive, so the original conditions stay intact.
	 */
	private List<NCLEventCondition> backupConditions;
	private List<NCLEventAction> actions;
	/**
	 * The operator that is between the {@link NCLEventAction's} in the {@link NCLEvent}. 
	 * This parameter only is verified and applied when there is more than one action. e.g: 1 "and" 2.
	 */
	private String actionOperator;
	/**
	 * The operator that is between the {@link NCLEventCondition's} in the {@link NCLEvent}. 
	 * This parameter only is verified and applied when there is more than one
	 * condition in the NCLEvent. e.g: 1 "or" 2
	 */
	private String conditionOperator;
	/**
	 * A {@link NCLEvent} can come from a node(PORT) or link (CONNECTOR) on the {@link NCLDocument}.
	 */
	private EventOriginEnum origin;
	/**
	 * Identification of the instance, taken from its creation time
	 */
	private String id;
	
	/**
	 * Used by getVisibility to find the player of a node's descriptor.
	 */
	private PlayerManager descriptorsPlayers;

	/**
	 * Create an event with the given origin, empty conditions and actions and
	 * the "and" condition operator.
	 * 
	 * @param origin
	 */
	public NCLEvent(EventOriginEnum origin) {
		// Millisecond clock value, so two events created in the same millisecond share an id.
		id = Long.toString(System.currentTimeMillis());
		this.origin = origin;
		conditions = new ArrayList<NCLEventCondition>();
		backupConditions = new ArrayList<NCLEventCondition>();
		actions = new ArrayList<NCLEventAction>();
		// With "and", every component of a condition has to be matched; only "or" lets one match
		// satisfy it.
		conditionOperator = "and";
		descriptorsPlayers = PlayerManager.getInstance(); 
	}
	
	/**
	 * Append the component based in the role at this {@link NCLNode}. If there is already a
	 * component with this role, it will be updated. This will be applied to the role definition of
	 * the {@link NCLEventCondition#ROLE}.
	 * 
	 * @param role
	 * @param component
	 */
	public NCLEventCondition addCondition(String role, NCLNode component) {
		// At most one condition per role; components are appended, with no check for duplicates.
		NCLEventCondition condition = getConditionByRole(role);
		if (condition != null) {
				condition.getComponents().add(component);
		} else {
			condition = new NCLEventCondition(role);
			condition.getComponents().add(component);
			conditions.add(condition);
		}
		return condition;
	}
	
	/**
	 * Append the component based in the role at this {@link NCLNode}. If there is already a
	 * component with this role, it will be updated. This will be applied to the role definition of
	 * the {@link NCLEventAction#ROLE}.
	 * 
	 * @param role
	 * @param component
	 */
	public NCLEventAction addAction(String role, NCLNode component) {
		NCLEventAction action = getActionByRole(role);
		if (action != null) {
				action.getComponents().add(component);
		} else {
			action = new NCLEventAction(role);
			action.getComponents().add(component);
			actions.add(action);
		}
		return action;
	}
	
	/**
	 * True only when every backup condition has no components, no non-empty key and no assessment
	 * statement. An empty backup list also gives true, so createBackupConditions must have run
	 * first.
	 */
	public boolean isReadyToRun() {
		for (NCLEventCondition condition : backupConditions) {
			if (!((condition.getComponents().size() > 0) || (condition.getKey() != null
					&& !condition.getKey().isEmpty()) || (condition.getAssessmentStatement() != null))) {
				continue;
			}
			return false;
		}
		return true;
	}
	/**
	 * To be called when a condition of this event matches with the imputed condition.
	 * Removes the matching components (or all of them with the "or" operator) from
	 * the backup conditions.
	 * 
	 * @param conditionType - the type of the condition that happened
	 * @param componentWithEvent - the node that causes the condition
	 * @param key - the pressed key, if any
	 */
	public synchronized void removeOnMatch(ConditionTypeEnum conditionType, NCLNode componentWithEvent, String key) {
		// Synchronized so that two matches cannot consume the same backup condition at the same
		// time. The key must not be null, since isEmpty is called on it in every branch.
		for (NCLEventCondition condition : backupConditions) {
			Iterator<NCLNode> nodeList = condition.getComponents().iterator();
			while (nodeList.hasNext()) {
				NCLNode node = nodeList.next();
				boolean componentIdEq = false;
				boolean verifyKey = false;
				// With ENTER, whether a node matches depends on which descriptor currently has
				// focus.
				if ("ENTER".equals(key)) {

					// The event's component must be a non-null NCLMedia here, because of the cast.
					if (((NCLMedia) componentWithEvent).getDescriptor()
							.getId().equals(FocusManager
							.getInstance().getCurrentComponent().getId())) {
						
						if (componentWithEvent != null && node != null
								&& node.getId().equals(componentWithEvent.getId())) {
							componentIdEq = true;
						}

						// The key matches only if the first component of the condition is an
						// NCLMedia that has a running task and a visible player.
						if (!key.isEmpty() && condition.getKey() != null && condition.getKey().equals(key)
								&& componentIsRunning(condition.getComponents().get(0))
								&& getVisibility(condition.getComponents().get(0))) {
							verifyKey = true;
						}

						// If the node has an id, the condition has a key and a component is given,
						// then both the id and the key must match. Otherwise either one is enough.
						if ((node.getId() != null && condition.getKey() != null && componentIdEq && verifyKey)
								|| (!(node.getId() != null && condition.getKey() != null && componentWithEvent != null)
								&& (componentIdEq || verifyKey))) {

							if (condition.getRole().equals(conditionType.getValue())) {

								// One match satisfies the whole "or" condition. The break leaves
								// the iterator before it reaches the list that was just cleared.
								if (conditionOperator.equals("or")) {
									condition.getComponents().clear();
									break;
								} else {
									nodeList.remove();
									// The key is blanked so that isReadyToRun counts it as
									// satisfied.
									if (verifyKey)
										condition.setKey("");
								}
							}

						}
					
					} else {
						// The event's component is not the focused one, so a node matches when its
						// own descriptor holds focus; the node must be an NCLMedia.
						NCLDescriptor lastFocusedNode = FocusManager
								.getInstance().getCurrentComponent();

						if (lastFocusedNode != null && node != null
								&& ((NCLMedia) node).getDescriptor()
														.getId().equals(lastFocusedNode.getId())) {
							componentIdEq = true;
						}

						if (!key.isEmpty() && condition.getKey() != null
								&& condition.getKey().equals(key)
								&& componentIsRunning(condition.getComponents().get(0))
								&& getVisibility(condition.getComponents().get(0))) {
							verifyKey = true;
						}
						
						if ((node.getId() != null && condition.getKey() != null && componentIdEq && verifyKey)
								|| (!(node.getId() != null && condition.getKey() != null && componentWithEvent != null)
								&& (componentIdEq || verifyKey))) {

							if (condition.getRole().equals(
									conditionType.getValue())) {

								if (conditionOperator.equals("or")) {
									condition.getComponents().clear();
									break;
								} else {
									nodeList.remove();
									if (verifyKey)
										condition.setKey("");
								}
							}
						}

						FocusManager.getInstance().getCurrentComponent();

					}
				
				} else {

					// For any other key, a node matches by id against the component that caused
					// the event.
					if (componentWithEvent != null && node != null
							&& node.getId().equals(componentWithEvent.getId())) {
						componentIdEq = true;
					}

					if (!key.isEmpty() && condition.getKey() != null && condition.getKey().equals(key)
							&& componentIsRunning(condition.getComponents().get(0))
							&& getVisibility(condition.getComponents().get(0))) {
						verifyKey = true;
					}

					/*
					 * Match condition component ID, match key value, component already scheduled 
					 * and visible on the screen.
					 */
					if ((node.getId() != null && condition.getKey() != null && componentIdEq && verifyKey)
							|| (!(node.getId() != null && condition.getKey() != null && componentWithEvent != null)
							&& (componentIdEq || verifyKey))) {

						// Only a condition whose role equals the type's value is consumed.
						if (condition.getRole().equals(conditionType.getValue())) {

							if (conditionOperator.equals("or")) {
								condition.getComponents().clear();
								break;
							} else {
								nodeList.remove();
								if (verifyKey)
									condition.setKey("");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * @return the action with the given role, or null if there is none
	 */
	public NCLEventAction getActionByRole(String role) {
		// Returns the first action whose role is equal; a null role throws.
		for (NCLEventAction action : actions) {
			if (action.getRole().equals(role))
				return action;
		}
		return null;
	}

	/**
	 * @return true if the scheduler has a running task for the node
	 */
	private static boolean componentIsRunning(NCLNode node) {
		Scheduler sched = Scheduler.getInstance();
		Map<?, ?> running = sched.getRunningTasks();
		// Loops over a copy of the entries, so changes to the scheduler's map during the loop do
		// not affect it. Keys are cast to String node ids.
		for (Map.Entry<?, ?> ev : new HashSet<>(running.entrySet())) {
			if (((String) ev.getKey()).equals(node.getId()))
				return true;
		}

		return false;
	}
	
	/**
	 * @return true if the player of the node's descriptor is visible
	 */
	private boolean getVisibility(NCLNode node) {
		// Get the player of the descriptor for current media node; 0 means visible
		return descriptorsPlayers.getPlayerByNodeId(((NCLMedia) node).getDescriptor().getId())
				.getFrameLayout().getVisibility() == 0;
	}

	/**
	 * Verify if already exists the condition with the match role at this
	 * {@link NCLEventCondition#ROLE}.
	 * 
	 * @param role
	 * @return existent condition
	 */
	private NCLEventCondition getConditionByRole(String role) {
		for (NCLEventCondition condition : conditions) {
			if (condition.getRole().equals(role))
				return condition;
		}
		return null;
	}

	/**
	 * Copies the role, statement, key and a new component list, so removals leave the originals
	 * alone; the nodes themselves are shared. Each call appends, so a second call duplicates every
	 * condition.
	 */
	public void createBackupConditions() {
		for (NCLEventCondition condition : conditions) {
			NCLEventCondition backupCondition = new NCLEventCondition(
					condition.getRole());
			backupCondition.setAssessmentStatement(condition.getAssessmentStatement());
			backupCondition.setKey(condition.getKey());
			backupCondition.setComponents(new ArrayList<NCLNode>(condition
					.getComponents()));
			backupConditions.add(backupCondition);
		}

	}

	/**
	 * @return the conditions
	 */
	public List<NCLEventCondition> getConditions() {
		return conditions;
	}

	/**
	 * @return the actions
	 */
	public List<NCLEventAction> getActions() {
		return actions;
	}

	/**
	 * @return the condition operator if there is one
	 */
	public String getConditionOperator() {
		return conditionOperator;
	}

	/**
	 * @param conditionOperator
	 *            the operator to set
	 */
	public void setConditionOperator(String conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	/**
	 * @return the action operator if there is one
	 */
	public String getActionOperator() {
		return actionOperator;
	}

	/**
	 * @param actionOperator
	 *            the action operator to set
	 */
	public void setActionOperator(String actionOperator) {
		this.actionOperator = actionOperator;
	}

	/**
	 * @return the origin
	 */
	public EventOriginEnum getOrigin() {
		return origin;
	}

	public void setBackupConditions(List<NCLEventCondition> backupConditions) {
		this.backupConditions = backupConditions;
	}

	public List<NCLEventCondition> getBackupConditions() {
		return backupConditions;
	}

	/**
	 * @return the event id
	 */
	public String getId() {
		return id;
	}

	/**
	 * A satisfied statement is dropped so isReadyToRun stops counting it; the scheduler rechecks
	 * even when nothing changed.
	 */
	@Override
	public void propertyValueUpdated(String mediaInterface, String val)
			throws GingaException {
		for (NCLEventCondition cond : backupConditions) {
			if (cond.getAssessmentStatement() != null
					&& cond.getAssessmentStatement().getMediaInterface()
					.equals(mediaInterface)
					&& cond.getAssessmentStatement().compare(val)) {
				cond.setAssessmentStatement(null);
			}
		}
		Scheduler.getInstance().checkEventStatus(this);
	}
}
