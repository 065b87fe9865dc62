/*
 * Sends each element child of an NCL head to the parser for its kind of base, and all of them
 * write into the same NCLDocument. Tag names are lowercased first, so "regionBase" and
 * "REGIONBASE" are routed alike.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLHeadParser {
	
	public static final NCLHeadParser instance = new NCLHeadParser();
	
	private NCLHeadParser() {

	}
	
	/**
	 * Text and comment nodes are skipped, and elements are handled in document order, so two bases
	 * of the same kind each go through their parser in turn.
	 */
	public void parseUpdate(NCLDocument document, Element head) throws NCLParseException {
		
		NodeList children = head.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node no = children.item(i);
			
			if (no instanceof Element) {
				// Locale.US keeps lowercasing independent of the device locale, where some
				// languages map "I" to a different letter.
				String tagName = ((Element)no).getTagName().toLowerCase(Locale.US);
				switch(tagName) {
				case "connectorbase":
					NCLConnectorParser.getInstance().parseUpdate(document, (Element)no);
					break;
				case "descriptorbase":
					NCLDescriptorParser.getInstance().parseUpdate(document, (Element)no);
					break;
				case "rulebase":
					NCLRuleParser.getInstance().parseUpdate(document, (Element)no);
					break;
				case "importeddocumentbase":
					NCLImportParser.getInstance().parseUpdate(document, (Element)no);
					break;
				case "meta":
					// A null context makes meta and metadata entries attach at document level.
					NCLMetaParser.getInstance().parseUpdate(document, null, (Element)no);
					break;
				case "metadata":
					NCLMetadataParser.getInstance().parseUpdate(document, null, (Element)no);
					break;
				case "transitionbase":
					NCLTransitionParser.getInstance().parseUpdate(document, (Element)no);
					break;
				case "regionbase":
					NCLRegionParser.getInstance().parseUpdate(document, (Element)no);
					break;
				default:
					// An unknown tag stops parsing with an unchecked exception rather than
					// NCLParseException.
					throw new RuntimeException("tagName invalid " + tagName);
				}
			}
		}
	}
}
