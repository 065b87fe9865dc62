/*
 * Plain holder pairing a component identifier string with an interface name; the no-argument
 * constructor leaves both null until the setters fill them.
 */
package com.motorola.dtv.ginga.model;

/**
 * Class that contains the link mapping in NCL
 */
public class NCLMapping {

	
	private String spInterface;
	private String component;
	
	public NCLMapping() {}
	public String getComponent() {
		return component;
	}
	public void setComponent(String nodeID) {
		this.component = nodeID;
	}
	public String getSpInterface() {
		return spInterface;
	}
	public void setSpInterface(String spInterface) {
		this.spInterface = spInterface;
	}
}
