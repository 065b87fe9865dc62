/*
 * Node pairing a rule with the constituent node it selects; both start null.
 */
package com.motorola.dtv.ginga.model;

public class NCLBindRule extends NCLNode{
	private NCLRule rule;
	private NCLNode constituent;
	
	public NCLBindRule(String id){
		super(id);
	}
	
	/**
	 * The current time in milliseconds becomes the id, so two rules created in the same
	 * millisecond get the same id string.
	 */
	public NCLBindRule(){
	    super(Long.toString(System.currentTimeMillis()));
	}
	
	public NCLRule getRule() {
		return rule;
	}
	public void setRule(NCLRule rule) {
		this.rule = rule;
	}
	public NCLNode getConstituent() {
		return constituent;
	}
	public void setConstituent(NCLNode constituent) {
		this.constituent = constituent;
	}
}
