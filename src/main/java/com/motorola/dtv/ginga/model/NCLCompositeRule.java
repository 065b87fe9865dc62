/*
 * Node grouping an ordered list of rules under an operator string. The id-only constructor leaves
 * the operator null. Rules are appended in call order, and the live list is returned.
 */
package com.motorola.dtv.ginga.model;

import java.util.LinkedList;
import java.util.List;

public class NCLCompositeRule extends NCLNode {
	private List<NCLRule> rules;
	public String getOperator() {
		return operator;
	}
	private String operator;
	
	public NCLCompositeRule(String id) {
		super(id);
		this.rules = new LinkedList<NCLRule>();
	}
	
	public NCLCompositeRule(String id, String operator) {
	    super(id);
	    this.operator = operator;
        this.rules = new LinkedList<NCLRule>();
	}
	
	public void addRule(NCLRule rule) {
		this.rules.add(rule);
	}
	
	public List<NCLRule> getRules() {
		return rules;
	}
}
