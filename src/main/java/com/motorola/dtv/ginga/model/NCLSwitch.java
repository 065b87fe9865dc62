/*
 * Holds a switch node's children in separate typed lists, plus an optional default component.
 * findNodeById searches these lists for an id. The setters replace whole lists, so a caller can
 * swap in a list that other code also holds.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLSwitch extends NCLNode {

	private NCLNode defaultComponent;

	private List<NCLMedia> mediaList;
	private List<NCLContext> contextList;
	private List<NCLSwitchPort> switchPortList;
	private List<NCLSwitch> switchList;
	private List<NCLBindRule> bindRuleList;

    public NCLNode getDefaultComponent() {
        return defaultComponent;
    }

    public void setDefaultComponent(NCLNode defaultComponent) {
        this.defaultComponent = defaultComponent;
    }
	
    public List<NCLSwitchPort> getSwitchPortList() {
        return switchPortList;
    }

    public void setSwitchPortList(List<NCLSwitchPort> switchPortList) {
        this.switchPortList = switchPortList;
    }

    public List<NCLBindRule> getBindRuleList() {
        return bindRuleList;
    }

    public void setBindRuleList(List<NCLBindRule> bindRuleList) {
        this.bindRuleList = bindRuleList;
    }


    public List<NCLSwitch> getSwitchList() {
        return switchList;
    }

    public void setSwitchList(List<NCLSwitch> switchList) {
        this.switchList = switchList;
    }


	/**
	 * Every list starts empty, so findNodeById works on a fresh instance. In that case it returns
	 * null unless the default component matches.
	 */
	public NCLSwitch(String id) {
		super(id);
		this.mediaList = new ArrayList<NCLMedia>();
		this.contextList = new ArrayList<NCLContext>();
		this.switchPortList = new ArrayList<NCLSwitchPort>();
		this.switchList = new ArrayList<NCLSwitch>();
		this.bindRuleList = new ArrayList<NCLBindRule>();
	}

	public List<NCLMedia> getMediaList() {
		return mediaList;
	}

	public void setMediaList(List<NCLMedia> mediaList) {
		this.mediaList = mediaList;
	}

	public List<NCLContext> getContextList() {
		return contextList;
	}

	public void setContextList(List<NCLContext> contextList) {
		this.contextList = contextList;
	}

	/**
	 * search for switch nodes
	 */

	public NCLNode findNodeById(String id) {
		
		// Each lookup builds a throwaway probe with the id and relies on List.contains and
		// indexOf, which compare with equals. A hit therefore depends on each class's equals. The
		// lists are checked in order: media, context, bind rule, switch port, nested switch, then
		// the default component. The first match wins.
		NCLMedia media = new NCLMedia(id);

		if (mediaList.contains(media))
			return mediaList.get(mediaList.indexOf(media));

		NCLContext context = new NCLContext(id);
		if (contextList.contains(context))
			return contextList.get(contextList.indexOf(context));

		NCLBindRule bindRule = new NCLBindRule(id);

		if (bindRuleList.contains(bindRule))
			return bindRuleList.get(bindRuleList.indexOf(bindRule));
		
		NCLSwitchPort switchPort = new NCLSwitchPort(id);
		if (switchPortList.contains(switchPort))
			return switchPortList.get(switchPortList.indexOf(switchPort));

		// Only direct children are checked. The search does not descend into the lists of a nested
		// switch.
		NCLSwitch ncl = new NCLSwitch(id);
		if (switchList.contains(ncl))
			return switchList.get(switchList.indexOf(ncl));
		
		// The default component is compared by id directly, not through a list. It is checked
		// last, so a same-id child in any list takes precedence.
		if (defaultComponent != null && defaultComponent.getId().equals(id))
		    return defaultComponent;		
		
		return null;

	}

}
