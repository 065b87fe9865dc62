/*
 * Node that owns a list of mappings, which starts empty. setMappingList replaces the list object
 * itself rather than copying entries.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLSwitchPort extends NCLNode {

	private List<NCLMapping> mappingList;

	public List<NCLMapping> getMappingList() {
		return mappingList;
	}

	public void setMappingList(List<NCLMapping> mappingList) {
		this.mappingList = mappingList;
	}

	public NCLSwitchPort(String id) {
		super(id);
		this.mappingList = new ArrayList<NCLMapping>();
	}
}
