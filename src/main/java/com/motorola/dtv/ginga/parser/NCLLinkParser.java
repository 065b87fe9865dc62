/*
 * Turns an NCL link element into an NCLLink that carries its binds and link parameters. Its
 * connector is found by id in the document. The link is then appended to the enclosing context or,
 * when there is no context, to the document body. Tag names are matched case-sensitively here,
 * unlike in the head parser, so "Bind" is rejected.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLLink;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLRole;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLLinkParser {

    private static NCLLinkParser instance = new NCLLinkParser();

    private NCLLinkParser() {
    }

    public static NCLLinkParser getInstance() {
        return instance;
    }

    public void parseUpdate(NCLDocument document, NCLContext context, Element link) {

        NCLLink aux = createLink(link);

        // The connector is looked up only by id, so the connector base must already have been
        // parsed into the document.
        if (link.hasAttribute("xconnector")) {
            aux.setConnector(document.getConnector(link.getAttribute("xconnector")));
        }

        if (context != null) {
            context.getLinkList().add(aux);

        } else {
            // With no context, the document's body must already exist.
            document.getBody().getLinkList().add(aux);
        }
    }

    /**
     * Only bind and linkParam children are accepted and any other element throws, while text nodes
     * such as indentation whitespace are ignored.
     */
    private NCLLink createLink(Element link) {
        NCLLink aux = new NCLLink(link.getAttribute("id"));

        NodeList children = link.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node no = children.item(i);
            if (no instanceof Element) {
                String tagName = ((Element) no).getTagName();
                switch (tagName) {
                    case "bind":
                        this.addBind(aux, (Element) no);
                        break;
                    case "linkParam":
                        this.addLinkParam(aux, (Element) no);
                        break;
                    default:
                        throw new RuntimeException("tagName invalid " + tagName);
                }
            }
        }
        return aux;
    }

    private void addLinkParam(NCLLink aux, Element element) {
        String name = element.getAttribute("name");
        String value = element.getAttribute("value");

        aux.getLinkParams().put(name, value);
    }

    private void addBind(NCLLink aux, Element element) {

        String role = element.getAttribute("role");

        // The bound component is held as an NCLNode carrying just the id from the component
        // attribute.
        NCLNode node = new NCLNode(element.getAttribute("component"));
        NCLRole item = new NCLRole();
        item.setComponent(node);
        item.setRole(role);

        // interface is optional, and when it is absent the role's media interface is left
        // untouched.
        if (element.hasAttribute("interface")) {
            item.setMediaInterface(element.getAttribute("interface"));
        }

        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node no = children.item(i);
            if (no instanceof Element) {
                Element elem = (Element) no;
                // Children other than bindParam are skipped silently here, unlike in createLink,
                // which throws.
                if (elem.getTagName().equals("bindParam")) {
                    String name = elem.getAttribute("name");
                    String value = elem.getAttribute("value");
                    item.getBindParams().put(name, value);
                }
            }
        }
        // Binds are appended in document order.
        aux.getBindList().add(item);
    }
}
