/*
 * Turns an NCL body or context element into an NCLContext tree. parseUpdate starts the recursion
 * with no father. It then attaches the result either to the given father context or as the
 * document body. parserRecursiveContext builds one context and hands each child element to the
 * matching singleton parser, with that context as owner. It recurses for nested context children.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLBodyParser {
	public static final NCLBodyParser instance = new NCLBodyParser();
	
	private NCLBodyParser() { }

	public void parseUpdate(NCLDocument document, NCLContext father, Element e) throws NCLParseException {
		
		// Passing null as father makes the call return the newly built context itself rather than
		// a father.
		NCLContext bodyContext = parserRecursiveContext(document, null, e);
		
		if (father != null) {
			father.getContextList().add(bodyContext);
		}
		else {
			document.setBody(bodyContext);
		}
	}

	
	public NCLContext parserRecursiveContext(NCLDocument document,  NCLContext father, Element e) throws NCLParseException {
		String id;
		if (e.hasAttribute("id")) {
			id = e.getAttribute("id"); 
		}
		else {
			// Without an id attribute the context takes the document's own id.
			id = document.getId();
		}
		
		NCLContext contextBody =  new NCLContext(id);

		if (e.hasAttribute("refer")) {
			String ref = e.getAttribute("refer");
			// The refer lookup searches only the current body's context list, so the body must
			// already be set. An id that matches nothing leaves the context without a reference.
			NCLContext refContext = document.getContext(ref, document.getBody().getContextList()); 
			
			if (refContext != null) {
				contextBody.setReferContext(refContext);
			}
		}

		NodeList nodesContext = e.getChildNodes();
		
		for (int j = 0; j < nodesContext.getLength(); j++) {
			Node n = nodesContext.item(j);
			if (n instanceof Element) {
				// Cast it to Element  
				Element f = (Element) n; 
				
				switch (f.getTagName()) {
				
				case "switch":
					NCLSwitchParser.getInstance().parseSwitch(document, contextBody, null, f);
					break;
					
				case "port":
					NCLPortParser.getInstance().parsePort(contextBody, f);
					break;
				
				case "link":
					NCLLinkParser.getInstance().parseUpdate(document, contextBody, f);
					break;
					
				case "media":
					NCLMediaParser.getInstance().parseMedia(document, contextBody, f);
					break;
					
				case "context":
					// The return value is dropped because the nested call already adds its context
					// to contextBody's list.
					parserRecursiveContext(document, contextBody, f);
					break;

				case "metadata":
					NCLMetadataParser.getInstance().parseUpdate(document, contextBody, f);
					break;
					
				case "meta":
					NCLMetaParser.getInstance().parseUpdate(null, contextBody, f);
					break;
					
				default:
					// Any other child tag aborts parsing with an unchecked RuntimeException, not
					// NCLParseException.
					throw new RuntimeException("tagName invalid " + f.getTagName());
				}
			}
		}	
		
		if (father != null) {
			/*
			 * Inserting the parsed context into its father.
			 */
			father.getContextList().add(contextBody);

			// With a father the caller gets the father back, not the child context just built.
			return father;
		}
		else {
			return contextBody;
		}
	}
}
