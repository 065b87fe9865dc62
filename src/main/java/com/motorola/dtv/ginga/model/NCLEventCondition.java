package com.motorola.dtv.ginga.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of NCL assessments statements and its related keys. 
 * @see NCLEventCondition#assessmentStatement
 * @see NCLEventAssessmentStatement
 */
public class NCLEventCondition implements Cloneable{

	/**
	 * The Role ID. 
	 */
	private String role;
	
	
	/**
	 * Holds the nodes bound to this role. It starts empty, so it is never null unless replaced
	 * through the setter.
	 */
	private List<NCLNode> components;
	
	/**
	 * Contains the actual key.
	 */
	private String key;
	
	/**
	 * Contains the statement from NCL code. 
	 */

	private NCLEventAssessmentStatement assessmentStatement;
	
	/**
	 * Default constructor
	 * @param roleID
	 */
	public NCLEventCondition(String roleID) {
		this.role = roleID;
		this.components = new ArrayList<NCLNode>();
	}

	public String getRole() {
		return role;
	}

	public void setRole(String roleID) {
		this.role = roleID;
	}

	public List<NCLNode> getComponents() {
		return components;
	}

	public void setComponents(List<NCLNode> components) {
		this.components = components;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public NCLEventAssessmentStatement getAssessmentStatement() {
		return assessmentStatement;
	}

	public void setAssessmentStatement(NCLEventAssessmentStatement assessmentStatement) {
		this.assessmentStatement = assessmentStatement;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone is shallow, so the copy shares the components list and the assessment
		// statement with the original.
		return super.clone();
	}

	/**
	 * This method updates the property value on this node's property anchors list
	 * @param nclProperty
	 * @param value
	 */
	public void updatePropertyValue(String nclProperty, String value) {
		NCLMedia lmedia;
		// Only NCLMedia components are updated and other node kinds are skipped. Media without a
		// matching property anchor stay unchanged.
		for (NCLNode l: components){
			if (l instanceof NCLMedia){
				lmedia = ((NCLMedia)l);
				lmedia.updatePropertyValue(nclProperty,value);
			}
		}	
	} 
	
}
