/*
 * Checks a meta element and stores its name and content as an NCLMeta, either on the given context
 * or, when the context is null, on the document.
 */
package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLMeta;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;

public final class NCLMetaParser {

    private static NCLMetaParser instance = new NCLMetaParser();

    private NCLMetaParser() {
    }

    public static NCLMetaParser getInstance() {
        return instance;
    }

    public void parseUpdate(NCLDocument document, NCLContext context, Element meta) throws NCLParseException {

        // The check runs before the object is created, so an invalid element adds nothing.
        checkRequiredAttributes(meta);

        NCLMeta aux = createMeta(meta);

        if (context != null) {
            context.getMetaInfoList().add(aux);

        } else {
            document.getMetaInfoList().add(aux);
        }
    }

    private NCLMeta createMeta(Element meta) {
        String name = meta.getAttribute("name");
        String content = meta.getAttribute("content");

        return new NCLMeta(name, content);
    }

    private void checkRequiredAttributes(Element meta) throws NCLParseException {

        // DOM gives an empty string for a missing attribute, so both checks reject absent and
        // empty values alike. name is checked before content.
        if (!meta.hasAttribute("name") || meta.getAttribute("name").equals("")) {
            throw new NCLParseException("Attribute <name> is required.");
        }

        if (!meta.hasAttribute("content") || meta.getAttribute("content").equals("")) {
            throw new NCLParseException("Attribute <content> is required.");
        }
    }
}
