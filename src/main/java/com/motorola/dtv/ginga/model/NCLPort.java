package com.motorola.dtv.ginga.model;

/**
 * The NCLPort class have interface and component. 
 * Interface could be source, target, or value for metadata, for example.
 * Component will be the NCLNode represented by id
 */
public class NCLPort extends NCLNode{
	
	
	/**
	 * interface standing for the possible interface of the port: value; source; target;...
	 */
	private String pInterface;
	/**
	 * the srcNode from the interface
	 */
	private NCLNode component;
	

	/**
	 * the NCLPort constructor
	 * @param id attribute of port
	 */
	public NCLPort(String id) {
		// The component and the interface stay null until their setters are called.
		super(id);
	}

	public NCLNode getComponent() {
		return component;
	}

	public void setComponent(NCLNode component) {
		this.component = component;
	}

	public String getpInterface() {
		return pInterface;
	}

	public void setpInterface(String pInterface) {
		this.pInterface = pInterface;
	}
	
}
