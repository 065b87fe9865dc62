/*
 * Builds the document's connector base from a connectorBase element. causalConnector children are
 * parsed into it, and import children pull in every causal connector of another NCL document. An
 * imported document is parsed only when PrivateBaseHandler does not already hold its URI;
 * otherwise the registered one is reused. The base is set on the document only after all children
 * are processed.
 */
package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.model.NCLCausalConnector;
import com.motorola.dtv.ginga.model.NCLConnectorBase;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLConnectorParser {
	private static NCLConnectorParser instance = new NCLConnectorParser();
	
	private NCLConnectorParser() {}
	
	public static NCLConnectorParser getInstance() {
		return instance;
	}
		
	public void parseUpdate(NCLDocument parent, Element e) throws NCLParseException {
		NCLConnectorBase connectorBase = new NCLConnectorBase(e.getAttribute("id"));

		NodeList nodesConnectorBase = e.getChildNodes();

		for (int j = 0; j < nodesConnectorBase.getLength(); j++) {
			Node n = nodesConnectorBase.item(j);
			if (n instanceof Element) {
				Element f = (Element) n;                         

				switch (f.getTagName()) {

				case "importbase":
				// Both spellings of the import tag are accepted.
				case "importBase":
					parseConnectorImport(connectorBase, f);
					break;

				case "causalConnector":
					NCLCausalConnectorParser.getInstance().parseUpdate(connectorBase, f);
					break;
					
				default:
					throw new RuntimeException("tagName invalid " + f.getTagName());
				}
			}
		}

		parent.setConnectorBase(connectorBase);

	}

	private void parseConnectorImport(
			NCLConnectorBase connBase, Element f) throws NCLParseException {

		NCLCausalConnector cc = null;
		String uri = f.getAttribute("documentURI");

		PrivateBaseHandler pHandler =
		     PrivateBaseHandler.getInstance();

		NCLDocument aliasDoc;

		// Registering the parsed document under its URI lets later imports of the same URI reuse
		// it instead of parsing again.
		if (!PrivateBaseHandler.getInstance().containsDocument(uri)) {
			/*
			 * Create new alias document.
			 */
			aliasDoc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(uri));

			/*
			 * Register alias document.
			 */
			pHandler.addNclDocument(uri, aliasDoc.getId(), aliasDoc);
		}
		else {
			/*
			 * Get private base corresponding to document.
			 */
			aliasDoc = pHandler.getNclDocumentByURI(uri);
		}

		// The imported connector objects themselves are added, so both bases hold the same
		// instances. A document without a connector base contributes nothing.
		if (aliasDoc.getConnectorBase() != null) {
			for (NCLCausalConnector elem : aliasDoc.getConnectorBase().getCausalConnectorList()) {
				cc = elem;

				connBase.getCausalConnectorList().add(cc);
			}
		}
	}
}
