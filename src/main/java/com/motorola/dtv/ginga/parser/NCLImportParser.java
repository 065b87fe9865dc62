package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * Imports the document an importBase (or importNCL) names into the importing document's base.
 */
public final class NCLImportParser {

    private static NCLImportParser instance = new NCLImportParser();

    private NCLImportParser() {
    }

    public static NCLImportParser getInstance() {
        return instance;
    }

    /**
     * Takes an importBase, or an importedDocumentBase and each of its importNCL children.
     */
    public void parseUpdate(NCLDocument parent, Element e) throws NCLParseException {
        if (e.hasAttribute("documentURI")) {
            importDocument(parent, e);
        } else {
            NodeList imports = e.getElementsByTagName("importNCL");
            for (int i = 0; i < imports.getLength(); i++) {
                importDocument(parent, (Element) imports.item(i));
            }
        }
    }

    /**
     * A relative documentURI is taken from the folder of the importing document. An imported
     * document is parsed once per URI and registered, as connector imports are; later imports of
     * the same URI reuse it. Lookups that miss in the importing document then search it.
     */
    private void importDocument(NCLDocument parent, Element e) throws NCLParseException {
        String uri = e.getAttribute("documentURI");
        if (Uri.parse(uri).getScheme() == null && !uri.startsWith("/") && parent.getLocation() != null) {
            uri = parent.getLocation().substring(0, parent.getLocation().lastIndexOf('/') + 1) + uri;
        }

        PrivateBaseHandler pHandler = PrivateBaseHandler.getInstance();
        NCLDocument importedDoc;
        if (!pHandler.containsDocument(uri)) {
            importedDoc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(uri));
            pHandler.addNclDocument(uri, importedDoc.getId(), importedDoc);
        } else {
            importedDoc = pHandler.getNclDocumentByURI(uri);
        }
        importedDoc.setAlias(e.getAttribute("alias"));

        if (parent.getDocumentBase() == null) {
            parent.setDocumentBase(new ArrayList<NCLDocument>());
        }
        if (!parent.getDocumentBase().contains(importedDoc)) {
            parent.getDocumentBase().add(importedDoc);
        }
    }
}
