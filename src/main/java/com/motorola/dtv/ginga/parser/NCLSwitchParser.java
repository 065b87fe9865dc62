/*
 * Builds an NCLSwitch from a switch DOM element by dispatching each direct element child on its
 * tag name. Nested contexts and media go to the body and media parsers, bindRule and switchPort
 * are handled here, and nested switch elements recurse with the current switch as parent. The
 * finished switch is attached to its parent switch when one is given, otherwise to the context's
 * switch list. It is attached only after all its children have been parsed.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLBindRule;
import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLMapping;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLRule;
import com.motorola.dtv.ginga.model.NCLSwitch;
import com.motorola.dtv.ginga.model.NCLSwitchPort;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLSwitchParser {

	private static NCLSwitchParser instance = new NCLSwitchParser();

	private NCLSwitchParser() {

	}

	public static NCLSwitchParser getInstance() {
		return instance;
	}

	public void parseSwitch(NCLDocument document, NCLContext context, NCLSwitch parentSwitch, Element switchEnum) throws NCLParseException {
		NCLSwitch ncl_switch = new NCLSwitch(switchEnum.getAttribute("id"));
		NodeList nodes = switchEnum.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				String tagName = element.getTagName();
				// Tag matching here is case-sensitive, unlike the rule parser. Any other tag
				// aborts parsing with an unchecked RuntimeException, not NCLParseException.
				switch (tagName) {

				case "context":
					// The nested context is parsed with null as its second argument, not the
					// surrounding context.
					NCLContext ncl_context = NCLBodyParser.instance.parserRecursiveContext(document, null, element);
					ncl_switch.getContextList().add(ncl_context);
					break;
				case "defaultComponent":
					ncl_switch.setDefaultComponent(new NCLNode(element.getAttribute("component")));
					break;
				case "media":
					NCLMedia media = NCLMediaParser.getInstance().parseRecursiveMedia(document, context, element);
					ncl_switch.getMediaList().add(media);
					break;
				case "bindRule":
					parseBindRule(ncl_switch, element);
					break;
				case "switch":
					// Nothing is added here because the recursive call attaches the child to
					// ncl_switch itself through the parentSwitch branch at the end.
					parseSwitch(document, context, ncl_switch, element);
					break;
				case "switchPort":
					parseSwitchPort(ncl_switch, element);
					break;
				default:
					throw new RuntimeException("tagName invalid " + tagName);
				}

			}
		}
		if (parentSwitch != null) {
			parentSwitch.getSwitchList().add(ncl_switch);
		} else {
			context.getSwitchList().add(ncl_switch);
		}
	}

	/**
	 * The rule and constituent are new objects that hold only the ids read from the attributes,
	 * not the parsed rule or node.
	 */
	private void parseBindRule(NCLSwitch ncl_switch, Element bindRule) {
		NCLBindRule ncl_bindRule = new NCLBindRule();
		ncl_bindRule.setRule(new NCLRule(bindRule.getAttribute("rule")));
		ncl_bindRule.setConstituent(new NCLNode(bindRule.getAttribute("constituent")));
		ncl_switch.getBindRuleList().add(ncl_bindRule);
	}

	/**
	 * Only mapping children are read, and other tags are skipped. A mapping without an instance
	 * attribute gets an empty interface string.
	 */
	private void parseSwitchPort(NCLSwitch ncl_switch, Element switchPort) {
		NodeList nodes = switchPort.getChildNodes();
		NCLSwitchPort ncl_switchPort = new NCLSwitchPort(switchPort.getAttribute("id"));
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				if(element.getTagName().equals("mapping")) {
					NCLMapping mapping = new NCLMapping();
					mapping.setComponent(element.getAttribute("component"));
					if (element.hasAttribute("instance")) {
						mapping.setSpInterface(element.getAttribute("instance"));
					} else {
						mapping.setSpInterface("");
					}
					ncl_switchPort.getMappingList().add(mapping);}
			}
		}
		ncl_switch.getSwitchPortList().add(ncl_switchPort);
	}
}
