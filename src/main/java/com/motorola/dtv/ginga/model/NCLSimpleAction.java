/*
 * Holds the attributes of one simple connector action as plain values, each stored by its own
 * setter and never checked here; only role, delay, value and duration can be read back through
 * getters. Unset numbers stay 0 and unset strings null.
 */
package com.motorola.dtv.ginga.model;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.enums.EventTypeEnum;

/**
 * Simple link action, as written in the connector.
 */
public class NCLSimpleAction extends NCLAction {

	private String role;
	private float delay;
	private EventTypeEnum eventType;
	private ActionTypeEnum actionType;
	private String value;
	/**
	 * min, max and by stay as the text they were given, with no parsing or range check, so any
	 * format rule is left to whoever sets them.
	 */
	private String min;
	private String max;
	private String qualifier;
	/**
	 * A repeat of 0 is also what an action gets when setRepeat is never called.
	 */
	private int repeat;
	private float repeatDelay;
	private float duration;
	private String by;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public void setEventType(EventTypeEnum eventType) {
		this.eventType = eventType;
	}

	public void setActionType(ActionTypeEnum actionType) {
		this.actionType = actionType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setRepeatDelay(float repeatDelay) {
		this.repeatDelay = repeatDelay;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public void setBy(String by) {
		this.by = by;
	}
}
