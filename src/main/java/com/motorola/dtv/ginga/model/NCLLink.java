package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NCLLink class has Connector (Proxie of NCLCausalConnector), list of roles
 * (proxie of bind tags) and list of properties.
 * @see NCLCausalConnector
 */
public class NCLLink extends NCLNode {

	/**
	 * The connector to bind the metadata variables
	 */
	private NCLCausalConnector connector;
	/**
	 * the list of roles that exist in this link
	 */
	private List<NCLRole> bindList;
	/**
	 * Variables from <linkParam>
	 */
	private Map<String, String> linkParams;



	/**
	 * The NCLLink constructor
	 * @param id attribute of link
	 */
	public NCLLink(String id) {
		super(id);
		// The bind list and the parameters start empty, so callers can add to them without a null
		// check.
		this.bindList = new ArrayList<NCLRole>();
		// Keyed by parameter name, so a repeated name keeps only the last value put.
		this.linkParams = new HashMap<String, String>();
	}

	public NCLCausalConnector getConnector() {
		return connector;
	}

	public void setConnector(NCLCausalConnector connector) {
		this.connector = connector;
	}

	public List<NCLRole> getBindList() {
		return bindList;
	}

	public void setBindList(List<NCLRole> bindList) {
		this.bindList = bindList;
	}
	public Map<String, String> getLinkParams() {
		return linkParams;
	}

	public void setLinkParams(Map<String, String> linkParams) {
		this.linkParams = linkParams;
	}

}
