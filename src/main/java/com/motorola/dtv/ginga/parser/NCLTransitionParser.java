/*
 * Reads a transition base element into a new NCLTransitionBase on the document, replacing any
 * existing one. Each direct transition child is checked for required attributes and turned into an
 * NCLTransition, with its optional attributes converted from strings. Missing id or type raises
 * NCLParseException. A malformed progress or repeat value surfaces instead as the unchecked
 * NumberFormatException from Float.parseFloat or Integer.parseInt.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLTransition;
import com.motorola.dtv.ginga.model.NCLTransitionBase;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;
import com.motorola.dtv.ginga.util.NCLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLTransitionParser {

	private static NCLTransitionParser instance = new NCLTransitionParser();
	private NCLTransitionParser() { }

	public static NCLTransitionParser getInstance() {
		return instance;
	}

    public void parseUpdate(NCLDocument document, Element transitionBase) throws NCLParseException {
		document.setTransitionBase(new NCLTransitionBase(transitionBase.getAttribute("id")));
		NodeList children = transitionBase.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				// Matching is case-sensitive, and any other child tag is ignored.
				if (element.getTagName().equals("transition")) {
					parseTransition(document, element);
				}
			}
		}

	}

	private void parseTransition(NCLDocument document, Element transitionEnum) throws NCLParseException {
		NCLTransition transition = createTransition(transitionEnum);
		document.getTransitionBase().getTransitions().add(transition);
	}

	/**
	 * Optional attributes are set only when present, so absent ones keep whatever values
	 * NCLTransition starts with.
	 */
	private NCLTransition createTransition(Element transitionEnum) throws NCLParseException {
		checkRequiredAttributes(transitionEnum);
		NCLTransition transition = new NCLTransition(transitionEnum.getAttribute("id"));
		transition.setType(transitionEnum.getAttribute("type"));
		if(transitionEnum.hasAttribute("subtype")) {
			transition.setSubtype(transitionEnum.getAttribute("subtype"));
		}
		if(transitionEnum.hasAttribute("direction")) {
			transition.setDirection(transitionEnum.getAttribute("direction"));
		}
		if(transitionEnum.hasAttribute("dur")) {
			// The dur text is converted to seconds by NCLUtils.getSecondsValue rather than parsed
			// here.
			transition.setDur(NCLUtils.getSecondsValue(transitionEnum.getAttribute("dur")));
		}
		if(transitionEnum.hasAttribute("startProgress")) {
			transition.setStartProgress(Float.parseFloat(transitionEnum.getAttribute("startProgress")));
		}
		if(transitionEnum.hasAttribute("endProgress")) {
			transition.setEndProgress(Float.parseFloat(transitionEnum.getAttribute("endProgress")));
		}
		if(transitionEnum.hasAttribute("fadeColor")) {
			transition.setFadeColor(transitionEnum.getAttribute("fadeColor"));
		}
		if(transitionEnum.hasAttribute("horRepeat")) {
			transition.setHorRepeat(Integer.parseInt(transitionEnum.getAttribute("horRepeat")));
		}
		if(transitionEnum.hasAttribute("verRepeat")) {
			// The verRepeat attribute is stored through setVertRepeat.
			transition.setVertRepeat(Integer.parseInt(transitionEnum.getAttribute("verRepeat")));
		}
		if(transitionEnum.hasAttribute("borderWidth")) {
			String borderWidth = transitionEnum.getAttribute("borderWidth");
			// The percent flag is stored first because the next line reads it back to choose
			// between the percentage and raw parsers.
			transition.setIsBorderWidthPercent(NCLUtils.isPercentualValue(borderWidth));
			transition.setBorderWidth(transition.isBorderWidthPercent() ? NCLUtils.getPercentualValue(borderWidth) : NCLUtils.getRawValue(borderWidth));
		}
		if(transitionEnum.hasAttribute("borderColor")) {
			transition.setBorderColor(transitionEnum.getAttribute("borderColor"));
		}
		return transition;
	}

	/**
	 * A present but empty attribute counts as missing. id is checked before type, so an element
	 * lacking both reports only id.
	 */
	public void checkRequiredAttributes(Element transition) throws NCLParseException {
		if(!transition.hasAttribute("id") || transition.getAttribute("id").equals("")) {
			throw new NCLParseException("Attribute <id> is required.");
		}
		if(!transition.hasAttribute("type") || transition.getAttribute("type").equals("")) {
			throw new NCLParseException("Attribute <type> is required.");
		}
	}
}
