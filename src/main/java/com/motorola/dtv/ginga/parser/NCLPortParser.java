/*
 * Builds an NCLPort from a port element after requiring a non-empty id and component, and appends
 * it to the given context's port list. The component is held as an NCLNode carrying only its id.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLPort;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;

public final class NCLPortParser {

    private static NCLPortParser instance = new NCLPortParser();

    private NCLPortParser() {
    }

    public static NCLPortParser getInstance() {
        return instance;
    }

    public void parsePort(NCLContext context, Element port) throws NCLParseException {

        checkRequiredAttributes(port);

        NCLPort aux = new NCLPort(port.getAttribute("id"));
        if (port.hasAttribute("component")) {
            aux.setComponent(new NCLNode(port.getAttribute("component")));

            // interface is optional and stays unset when absent.
            if (port.hasAttribute("interface")) {
                aux.setpInterface(port.getAttribute("interface"));
            }
        }

        // Needs a non-null context.
        context.getPortList().add(aux);
    }

    /**
     * Absent and empty values both fail, since DOM returns an empty string for a missing
     * attribute.
     */
    private void checkRequiredAttributes(Element port) throws NCLParseException {

        if (!port.hasAttribute("id") || port.getAttribute("id").equals("")) {
            throw new NCLParseException("Attribute <id> is required.");
        }

        if (!port.hasAttribute("component") || port.getAttribute("component").equals("")) {
            throw new NCLParseException("Attribute <component> is required.");
        }
    }
}
