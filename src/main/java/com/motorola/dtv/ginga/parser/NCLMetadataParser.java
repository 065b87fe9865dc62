package com.motorola.dtv.ginga.parser;

import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLMetadata;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;

import java.util.ArrayList;

public final class NCLMetadataParser {

    private static NCLMetadataParser instance = new NCLMetadataParser();

    private NCLMetadataParser() {
    }

    public static NCLMetadataParser getInstance() {
        return instance;
    }

    /**
     * The metadata content is not read; the element is only recorded in the context, or in the
     * document when there is no context.
     */
    public void parseUpdate(NCLDocument document, NCLContext context, Element metadata) throws NCLParseException {

        NCLMetadata aux = new NCLMetadata();

        if (context != null) {
            context.getMetadataList().add(aux);

        } else {
            if (document.getMetadataList() == null) {
                document.setMetadataList(new ArrayList<NCLMetadata>());
            }
            document.getMetadataList().add(aux);
        }
    }
}
