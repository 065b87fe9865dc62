/*
 * Turns a rule-base DOM element into model objects. parseUpdate installs a fresh NCLRuleBase on
 * the document, then walks the direct element children and sends each rule to parseRule and each
 * compositeRule to parseCompositeRule. Both of those share buildRule to validate and copy
 * attributes. Tag names are matched ignoring case, and unknown tags are ignored. The parser keeps
 * no per-call state, so the single instance from getInstance can be reused across documents.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLCompositeRule;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLRule;
import com.motorola.dtv.ginga.model.NCLRuleBase;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLRuleParser {

    private static NCLRuleParser instance = new NCLRuleParser();

    private NCLRuleParser() {

    }

    public void parseUpdate(NCLDocument document, Element ruleBase) throws NCLParseException {
		// The rule base is replaced before any child is read, so rules from an earlier call are
		// dropped; the helpers below rely on getRuleBase being non-null from here on.
		document.setRuleBase(new NCLRuleBase());
		NodeList children = ruleBase.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				String tagName = element.getTagName();
				if(tagName.equalsIgnoreCase("importBase")) {
					// importBase elements are skipped
				} else if (tagName.equalsIgnoreCase("rule")) {
					parseRule(document, element);
				} else if (tagName.equalsIgnoreCase("compositeRule")) {
					parseCompositeRule(document, element);
				}
			}
		}
	}

	/**
	 * Both id and operator must be present. Each element child, whatever its tag, is built as a
	 * simple rule and added in document order. The composite reaches the rule base only if every
	 * child parses.
	 */
	private void parseCompositeRule(NCLDocument document, Element compositeRuleEnum) throws NCLParseException {
		if (compositeRuleEnum.hasAttribute("id") && compositeRuleEnum.hasAttribute("operator")) {
			NCLCompositeRule compositeRule = new NCLCompositeRule(compositeRuleEnum.getAttribute("id"), compositeRuleEnum.getAttribute("operator"));
			NodeList nodes = compositeRuleEnum.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element simpleRuleEnum = (Element) node;
					NCLRule simpleRule = buildRule(simpleRuleEnum, new NCLRule());
					compositeRule.addRule(simpleRule);
					}
			}
			document.getRuleBase().getCompositeRules().add(compositeRule);
		} else {
			throw new NCLParseException("Composite Rule requires both id and operator attributes.");
		}
	}

	private void parseRule(NCLDocument document, Element ruleEnum) throws NCLParseException {
		NCLRule rule = buildRule(ruleEnum, new NCLRule());
		document.getRuleBase().getRules().add(rule);
	}

    /**
     * Fills the rule passed in, where id is optional but a missing comparator, var or value
     * throws. An attribute that is present but empty is accepted as is.
     */
    private NCLRule buildRule(Element ruleEnum, NCLRule rule) throws NCLParseException {
        if (ruleEnum.hasAttribute("id")) {
            rule.setId(ruleEnum.getAttribute("id"));
        }
        if (ruleEnum.hasAttribute("comparator") && ruleEnum.hasAttribute("var") && ruleEnum.hasAttribute("value")) {
			rule.setComparator(ruleEnum.getAttribute("comparator"));
			rule.setVar(ruleEnum.getAttribute("var"));
			rule.setValue(ruleEnum.getAttribute("value"));
        } else {
        	throw new NCLParseException("Rule requires comparator, variable and value attributes");
        }
        return rule;
    }

    public static NCLRuleParser getInstance() {
        return instance;
	}
}
