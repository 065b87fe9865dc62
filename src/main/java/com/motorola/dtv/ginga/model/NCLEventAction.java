package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Action of an NCLEvent: a role ("start", "stop"...) applied to the bound components, with the
 * delay, duration, interface and value the connector and bind give it.
 */
public class NCLEventAction {

	private String role;
	private List<NCLNode> components;
	private float delay;
	private float duration;
	private String interfaceName;
	private String value;

	public NCLEventAction(String role) {
		this.role = role;
		this.components = new ArrayList<NCLNode>();
	}

	public String getRole() {
		return role;
	}

	public List<NCLNode> getComponents() {
		return components;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
