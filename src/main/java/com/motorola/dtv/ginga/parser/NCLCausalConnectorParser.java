/*
 * Builds NCLCausalConnector objects from causalConnector elements and adds them to a connector
 * base. parseUpdate walks the direct children, sending simple and compound conditions into the
 * connector's condition and simple and compound actions into its action. A compound condition
 * gathers its simpleCondition children. When present, it also gets an assessment statement whose
 * attribute and value assessments are read by parseAssessment and parseAssessmentChild. Attribute
 * values come straight from the DOM, where an absent attribute reads as an empty string.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.enums.TransitionEnum;
import com.motorola.dtv.ginga.model.NCLAssessmentStatement;
import com.motorola.dtv.ginga.model.NCLAttributeAssessment;
import com.motorola.dtv.ginga.model.NCLCausalConnector;
import com.motorola.dtv.ginga.model.NCLCompoundAction;
import com.motorola.dtv.ginga.model.NCLCompoundCondition;
import com.motorola.dtv.ginga.model.NCLCondition;
import com.motorola.dtv.ginga.model.NCLConnectorBase;
import com.motorola.dtv.ginga.model.NCLSimpleAction;
import com.motorola.dtv.ginga.model.NCLSimpleCondition;
import com.motorola.dtv.ginga.util.NCLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLCausalConnectorParser {
	private static NCLCausalConnectorParser instance = new NCLCausalConnectorParser();
	
	private NCLCausalConnectorParser() { }

	public static NCLCausalConnectorParser getInstance() {
		return instance;
	}

	/**
	 * A missing id attribute gives the connector an empty-string id.
	 */
	public void parseUpdate(NCLConnectorBase parent, Element e) {			
		NCLCausalConnector cc = new NCLCausalConnector(e.getAttribute("id"));

		NodeList nodesCausalConnector = e.getChildNodes();

		for (int i = 0; i < nodesCausalConnector.getLength(); i++) {
			Node n = nodesCausalConnector.item(i);

			if (n instanceof Element) {
				Element e2 = (Element) n;

				switch (e2.getTagName()) {

				case "connectorParam":
					parseConnectorParam(cc, e2);
					break;
					
				case "simpleCondition":
					// Both simpleCondition and compoundCondition feed setCondition, as
					// simpleAction and compoundAction both feed setAction.
					cc.setCondition(parseCondition(e2));
					break;

				case "simpleAction":
					cc.setAction(parseAction(e2));
					break;

				case "compoundCondition":
					parseCompoundCondition(cc, e2);
					break;

				case "compoundAction":
					parseCompoundAction(cc, e2);
					break;
					
				default: 
					// Unknown children abort the whole connector with an unchecked exception.
					throw new RuntimeException("tagName invalid " + e2.getTagName());
				}
			}
		}

		// The connector is added only after all its children have parsed, so a failure leaves the
		// base without a partial connector.
		parent.getCausalConnectorList().add(cc);
	}
	
	private void parseConnectorParam(NCLCausalConnector parent, Element e) {
		// Only the name of a connectorParam is kept; without a name the connector is left
		// untouched.
		if (e.hasAttribute("name"))
			parent.setParamName(e.getAttribute( "name"));
	}

	private void parseCompoundCondition(NCLCausalConnector parent, Element e) {
		NCLCompoundCondition compoundCondition = new NCLCompoundCondition();
		if (e.hasAttribute("operator")) {
			compoundCondition.setOperator(e.getAttribute("operator"));
		}
		NodeList nodesCompoundCondition = e.getChildNodes();

		for (int i = 0; i < nodesCompoundCondition.getLength(); i++) {
			Node n = nodesCompoundCondition.item(i);
			if (n instanceof Element) {
				Element e2 = (Element) n;

				// Only direct simpleCondition children are collected; a nested compoundCondition
				// or any other tag is skipped without error.
				if (e2.getTagName().equals("simpleCondition")) {
					NCLSimpleCondition condition = parseCondition(e2);
					compoundCondition.getConditionList().add(condition);
				}
			}
		}

		// The assessmentStatement is a sibling of the simpleConditions; without one the statement
		// stays null.
		if (e.getElementsByTagName("assessmentStatement").getLength() > 0) {
			// getElementsByTagName searches all descendants, while parseAssessment then reads only
			// the direct children of this element.
			parseAssessment(compoundCondition, e);
		}

		parent.setCondition(compoundCondition);
	}
		
	/**
	 * Scans the compound condition element's direct children. Every assessmentStatement found
	 * writes its comparator and assessments into the single statement object built here.
	 */
	private void parseAssessment(NCLCondition parent, Node n) {
		NCLAssessmentStatement assessmentStatement = new NCLAssessmentStatement();
		
		NodeList nodesAssessment = n.getChildNodes();

		for (int j = 0; j < nodesAssessment.getLength(); j++) {
			n = nodesAssessment.item(j);
			if (n instanceof Element) {
				Element e2 = (Element) n;
				if (e2.getTagName().equals("assessmentStatement")) {
					assessmentStatement.setComparator(e2.getAttribute("comparator"));
					parseAssessmentChild(assessmentStatement, n);
				}
			}
		}
		
		 ((NCLCompoundCondition) parent).setAssessmentStatement(assessmentStatement);
	}

	/**
	 * Each attributeAssessment child fills the same NCLAttributeAssessment, and valueAssessment
	 * stores its value string. Any other child tag throws. The attribute assessment is attached
	 * even when no attributeAssessment child exists, so it may stay empty.
	 */
	private void parseAssessmentChild(NCLAssessmentStatement parent, Node n) {
		NCLAttributeAssessment attributeAssessment = new NCLAttributeAssessment();
		
 		NodeList nodesAttribute = n.getChildNodes();
		
		for (int j = 0; j < nodesAttribute.getLength(); j++) {
			Node n2 = nodesAttribute.item(j);
			if (n2 instanceof Element) {
			Element e3 = (Element) n2;
			
				switch (e3.getTagName()) {

				case "attributeAssessment":
					parseAttributeAssessment(attributeAssessment, e3);
					break;
					
				case "valueAssessment":
					parent.setValueAssessment(e3.getAttribute("value"));
					break;
					
				default:
					throw new RuntimeException("tagName invalid " + e3.getTagName());
				}
			}
		}
		
		parent.setAttributeAssessment(attributeAssessment);
	}
	
	private void parseAttributeAssessment(NCLAttributeAssessment parent, Element e) {
		// attributeType and role become empty strings when those attributes are absent.
		parent.setAttributeType(e.getAttribute("attributeType"));
		// An unknown or absent eventType is stored as null.
		parent.setEventType(EventTypeEnum.fromValue(e.getAttribute( "eventType")));
		parent.setRole(e.getAttribute( "role"));
	}
			
	private void parseCompoundAction(NCLCausalConnector parent, Element e) {
		NCLCompoundAction compoundAction = new NCLCompoundAction();
		// Unlike a compound condition, the operator is always set, as an empty string when absent.
		compoundAction.setOperator(e.getAttribute( "operator"));

		NodeList nodesCompoundAction = e.getChildNodes();

		for (int k = 0; k < nodesCompoundAction.getLength(); k++) {
			Node n = nodesCompoundAction.item(k);
			if (n instanceof Element) {
				Element e2 = (Element) n;
				// Only simpleAction children are kept; other tags are ignored silently.
				if (e2.getTagName().equals("simpleAction")) {
					NCLSimpleAction action = parseAction(e2);
					compoundAction.getActionList().add(action);
				}
			}
		}
		
		parent.setAction(compoundAction);
	}
	
	/**
	 * Optional attributes are set only when present. Enum attributes take NCL's values ("starts",
	 * "presentation"...), an unknown one is stored as null; min and max must be integers, or the
	 * parse exception propagates.
	 */
	private NCLSimpleCondition parseCondition(Element e) {
		NCLSimpleCondition condition = new NCLSimpleCondition();

		// role is set unconditionally, so an absent role is stored as an empty string.
		condition.setRole(e.getAttribute( "role"));

		if (e.hasAttribute("delay")) {
			condition.setDelay(NCLUtils.getSecondsValue(e.getAttribute( "delay")));
		}
		
		if (e.hasAttribute("eventType")) {
			condition.setEventType(EventTypeEnum.fromValue(e.getAttribute( "eventType")));
		}

		if (e.hasAttribute("transition")) {
			condition.setTransition(TransitionEnum.fromValue(e.getAttribute( "transition")));
		}
		
		if (e.hasAttribute("key"))
			condition.setKey(e.getAttribute( "key"));
		
		if (e.hasAttribute("min"))
			condition.setMin(Integer.parseInt(e.getAttribute( "min")));
		
		if (e.hasAttribute("max"))
			condition.setMax(Integer.parseInt(e.getAttribute( "max")));
		
		if (e.hasAttribute("qualifier"))			
			condition.setQualifier(e.getAttribute( "qualifier"));
		
		return condition;
	}

	private NCLSimpleAction parseAction(Element e) {
		NCLSimpleAction action = new NCLSimpleAction();

		action.setRole(e.getAttribute( "role"));

		if (e.hasAttribute("delay"))
			action.setDelay(NCLUtils.getSecondsValue(e.getAttribute( "delay")));
		
		if (e.hasAttribute("eventType"))
			action.setEventType(EventTypeEnum.fromValue(e.getAttribute( "eventType")));
		
		if (e.hasAttribute("actionType"))
			action.setActionType(ActionTypeEnum.fromValue(e.getAttribute( "actionType")));
		
		if (e.hasAttribute("value"))
			action.setValue(e.getAttribute( "value"));
		
		// Unlike a condition's, an action's min and max are kept as unparsed strings.
		if (e.hasAttribute("min"))
			action.setMin(e.getAttribute( "min"));
		
		if (e.hasAttribute("max"))
			action.setMax(e.getAttribute( "max"));
		
		if (e.hasAttribute("qualifier"))
			action.setQualifier(e.getAttribute( "qualifier"));

		// repeat must be an integer. Otherwise Integer.parseInt throws NumberFormatException out
		// of the whole connector parse.
		if (e.hasAttribute("repeat"))
			action.setRepeat(Integer.parseInt(e.getAttribute( "repeat")));

		if (e.hasAttribute("repeatDelay"))
			action.setRepeatDelay(NCLUtils.getSecondsValue(e.getAttribute( "repeatDelay")));

		if (e.hasAttribute("duration"))
			action.setDuration(NCLUtils.getSecondsValue(e.getAttribute( "duration")));
		
		if (e.hasAttribute("by"))
			action.setBy(e.getAttribute( "by"));
			
		return action;
	}	
}
