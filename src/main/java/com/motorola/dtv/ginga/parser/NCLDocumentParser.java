/*
 * Reads an NCL file from disk into a DOM tree and builds the NCLDocument model from it. The root's
 * head and body elements go to their own singleton parsers, which fill the same document object.
 * Children of the root are visited in document order, so what the head registers is only visible
 * to body parsing when head comes before body. Any failure is printed and rethrown as
 * NCLParseException.
 */
package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLDocumentParser {

    public static final NCLDocumentParser instance = new NCLDocumentParser();

    private NCLHeadParser headParser;

    private NCLBodyParser bodyParser;

    private NCLDocumentParser() {
        this.headParser = NCLHeadParser.instance;
        this.bodyParser = NCLBodyParser.instance;
    }

    public static NCLDocumentParser getInstance() {
        return instance;
    }

    public NCLDocument parseDocument(Uri document) throws NCLParseException {
        try {
            // Only the path part of the Uri is opened, so the Uri must point at a local file.
            FileInputStream in = new FileInputStream(document.getPath());
            Document nclDocument;
            try {
                nclDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }

            NCLDocument aux;

            // DOM returns an empty string, not null, for a missing attribute, so the isEmpty test
            // is what selects the default id.
            String id = nclDocument.getDocumentElement().getAttribute("id");

            if (id == null || id.isEmpty()) {
                aux =  new NCLDocument("nclDocument");

            } else {
                aux = new NCLDocument(id);
            }

            // The full Uri string is stored as the location, not just the path opened above.
            aux.setLocation(document.toString());

            NodeList children = nclDocument.getDocumentElement().getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node no = children.item(i);

                if (no instanceof Element && ((Element) no).getTagName().equalsIgnoreCase("head")) {
                    this.headParser.parseUpdate(aux, (Element) no);

                } else if (no instanceof Element && ((Element) no).getTagName().equalsIgnoreCase("body")) {
                    // A null context makes body content attach to the document itself rather than
                    // to a nested context.
                    this.bodyParser.parseUpdate(aux, null, (Element) no);
                }
            }

            return aux;
        } catch (Exception e) {
            // NCLParseException thrown by the sub-parsers is caught here too and wrapped a second
            // time.
            e.printStackTrace();
            throw new NCLParseException(e.getMessage(), e);
        }
    }
}
