package com.motorola.dtv.ginga.model;

/**
 * assessmentStatement of a compoundCondition, as written in the connector: a comparator, the
 * attribute assessed and the value (or "$param") it is compared with.
 */
public class NCLAssessmentStatement {

	private String comparator;
	private String valueAssessment;
	private NCLAttributeAssessment attributeAssessment;

	public String getComparator() {
		return comparator;
	}

	public void setComparator(String comparator) {
		this.comparator = comparator;
	}

	public String getValueAssessment() {
		return valueAssessment;
	}

	public void setValueAssessment(String valueAssessment) {
		this.valueAssessment = valueAssessment;
	}

	public NCLAttributeAssessment getAttributeAssessment() {
		return attributeAssessment;
	}

	public void setAttributeAssessment(NCLAttributeAssessment attributeAssessment) {
		this.attributeAssessment = attributeAssessment;
	}
}
