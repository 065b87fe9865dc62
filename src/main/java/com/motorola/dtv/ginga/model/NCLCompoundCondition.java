/*
 * Condition combining simple conditions, an optional assessment statement and an operator. The
 * operator defaults to "and", the condition list starts empty, and the assessment statement stays
 * null until set. getConditionList returns the live list, so callers add to it directly.
 */
package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

public class NCLCompoundCondition extends NCLCondition {
	private List<NCLSimpleCondition> conditionList;
	private NCLAssessmentStatement assessmentStatement;
	private String operator;
	
	public NCLCompoundCondition() {
	    conditionList = new ArrayList<NCLSimpleCondition>();
	    operator = "and";
	}

	public List<NCLSimpleCondition> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<NCLSimpleCondition> conditionList) {
		this.conditionList = conditionList;
	}

	public NCLAssessmentStatement getAssessmentStatement() {
		return assessmentStatement;
	}

	public void setAssessmentStatement(NCLAssessmentStatement assessmentStatement) {
		this.assessmentStatement = assessmentStatement;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
