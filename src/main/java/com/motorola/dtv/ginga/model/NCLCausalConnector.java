package com.motorola.dtv.ginga.model;

/**
 * causalConnector: one condition (simple or compound), one action (simple or compound) and the
 * name of its connectorParam.
 */
public class NCLCausalConnector extends NCLNode {

	private NCLCondition condition;
	private NCLAction action;
	private String paramName;

	public NCLCausalConnector(String id) {
		super(id);
	}

	public NCLCondition getCondition() {
		return condition;
	}

	public void setCondition(NCLCondition condition) {
		this.condition = condition;
	}

	public NCLAction getAction() {
		return action;
	}

	public void setAction(NCLAction action) {
		this.action = action;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
}
