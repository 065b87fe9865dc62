package com.motorola.dtv.ginga.model;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;

/**
 * What an executor needs to run one action on one node: the action, its delay (seconds), the
 * explicit duration (seconds, 0 for none), begin and end (ms of the player timer, 0 for none)
 * and, for set, the interface and its new value.
 */
public class NCLExecutionParameters {

	private ActionTypeEnum actionType;
	private float delay;
	private int explicitDuration;
	private int begin;
	private int end;
	private String interfaceName;
	private String interfaceValue;

	public ActionTypeEnum getActionType() {
		return actionType;
	}

	public void setActionType(ActionTypeEnum actionType) {
		this.actionType = actionType;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public int getExplicitDuration() {
		return explicitDuration;
	}

	public void setExplicitDuration(int explicitDuration) {
		this.explicitDuration = explicitDuration;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getInterfaceValue() {
		return interfaceValue;
	}

	public void setInterfaceValue(String interfaceValue) {
		this.interfaceValue = interfaceValue;
	}
}
