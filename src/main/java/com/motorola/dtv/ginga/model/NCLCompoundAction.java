/*
 * Action made of a list of simple actions and an operator string. The list starts empty and the
 * operator starts null, and setActionList replaces the list reference outright.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLCompoundAction extends NCLAction {

	private List<NCLSimpleAction> actionList;
	private String operator;

	public NCLCompoundAction() {
		actionList = new ArrayList<NCLSimpleAction>();
	}

	public List<NCLSimpleAction> getActionList() {
		return actionList;
	}

	public void setActionList(List<NCLSimpleAction> actionList) {
		this.actionList = actionList;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
