/*
 * Builds an NCLMedia from a media element. It checks the id, reads src and type, links a declared
 * descriptor and a referred media, then collects area and property anchors. Descriptors are looked
 * up in the document's descriptor base and referred media in the enclosing context, so both must
 * already be parsed. parseMedia adds the result to the context, while parseRecursiveMedia only
 * returns it.
 */
package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.enums.NCLMediaInstancesEnum;
import com.motorola.dtv.ginga.model.NCLContentAnchor;
import com.motorola.dtv.ginga.model.NCLContext;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLPropertyAnchor;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLMediaParser {

    private static NCLMediaParser instance = new NCLMediaParser();

    private NCLMediaParser() {

    }

    public static NCLMediaParser getInstance() {
        return instance;
    }

    public void parseMedia(NCLDocument document, NCLContext context, Element media) throws NCLParseException {
        NCLMedia m = parseRecursiveMedia(document, context, media);
        // The media is added only after it is fully parsed, so it cannot refer to itself, but
        // later siblings can refer to it.
        context.getMediaList().add(m);
    }

    public NCLMedia parseRecursiveMedia(NCLDocument document, NCLContext context, Element media)
            throws NCLParseException {


        // A missing id and an empty id both fail, since DOM reports a missing attribute as an
        // empty string.
        if (!media.hasAttribute("id") || media.getAttribute("id").equals("")) {
            throw new NCLParseException("Attribute <id> is required.");
        }


        NCLMedia aux = new NCLMedia(media.getAttribute("id"));


        if (media.hasAttribute("src")) {
            try {
                aux.setSrc(Uri.parse(media.getAttribute("src")));
            } catch (Exception e) {
                throw new NCLParseException("Error while trying to parse de source's URI.");
            }
        }

        if (media.hasAttribute("type")) {
            aux.setType(media.getAttribute("type"));

        } else {
            // String.valueOf turns an unset src into "null", which has no dot, so no type is
            // inferred. For src "scripts/main.lua" the last dot starts ".lua" and the type becomes
            // "text/lua". For "clip.mp4" the suffix is ".mp4" and the type stays unset.
            String source = String.valueOf(aux.getSrc());
            int indFileType = source.lastIndexOf('.');

            if (indFileType >= 0 && source.substring(indFileType).equals(".lua")) {
                aux.setType("text/lua");
            }
        }

        if (media.hasAttribute("descriptor")) {
            NCLDescriptor desc = new NCLDescriptor(media.getAttribute("descriptor"));

            try {
                // The lookup relies on indexOf matching this id-only probe to a stored descriptor.
                // When nothing matches, indexOf gives -1 and get(-1) throws
                // IndexOutOfBoundsException, which is turned into NCLParseException.
                int pos = document.getDescriptorBase().getDescriptors().indexOf(desc);
                desc = (NCLDescriptor) document.getDescriptorBase().getDescriptors().get(pos);
                aux.setDescriptor(desc);
                // The stored descriptor, not the probe, is linked to the media in both directions.
                desc.setMedia(aux);

            } catch (IndexOutOfBoundsException e) {
                throw new NCLParseException("Referred descriptor does not exist.", e);
            }
        }

        if (media.hasAttribute("refer")) {
            NCLMedia ref = new NCLMedia(media.getAttribute("refer"));

            try {
                // Only the current context's media list is searched, so the referred media must be
                // declared earlier in the same context.
                int pos = context.getMediaList().indexOf(ref);
                ref = (NCLMedia) context.getMediaList().get(pos);
                aux.setReferMedia(ref);

            } catch (IndexOutOfBoundsException e) {
                throw new NCLParseException("Referred media does not exist.", e);
            }


            // instance is read only when refer is present. Any value other than instSame or
            // gradSame, including an empty one, sets NEW.
            if (media.hasAttribute("instance")) {
                switch (media.getAttribute("instance")) {
                    case "instSame":
                        aux.setInstance(NCLMediaInstancesEnum.INST_SAME);
                        break;
                    case "gradSame":
                        aux.setInstance(NCLMediaInstancesEnum.GRAD_SAME);
                        break;
                    default:
                        aux.setInstance(NCLMediaInstancesEnum.NEW);
                        break;
                }
            }
        }

        // Whitespace text nodes count as children, so this test only skips media written with no
        // content at all; parseAnchors filters elements itself.
        if (media.getChildNodes() != null && media.getChildNodes().getLength() > 0) {
            parseAnchors(aux, media.getChildNodes());
        }

        return aux;
    }

    private void parseAnchors(NCLMedia u, NodeList children) throws NCLParseException {

        for (int i = 0; i < children.getLength(); i++) {

            Node no = children.item(i);

            if (no instanceof Element) {

                Element node2 = (Element) no;
                String tagName = node2.getTagName().toLowerCase(Locale.US);

                switch (tagName) {

                    case "area":
                        this.parseAreaAnchor(u, node2);
                        break;
                    case "property":
                        this.parsePropertyAnchor(u, node2);
                        break;
                    default:
                        // Any child element other than area or property, compared in lowercase,
                        // stops parsing with an unchecked exception.
                        throw new RuntimeException("tagName invalid " + tagName);
                }
            }
        }
    }

    /**
     * Each optional attribute is copied only when present, so absent ones keep the anchor's
     * defaults.
     */
    private void parseAreaAnchor(NCLMedia u, Element node) throws NCLParseException {

        NCLContentAnchor n = new NCLContentAnchor(node.getAttribute("id"));

        if (node.hasAttribute("begin")) {
            n.setBegin(node.getAttribute("begin"));
        }
        if (node.hasAttribute("end")) {
            n.setEnd(node.getAttribute("end"));
        }
        if (node.hasAttribute("first")) {
            n.setFirst(node.getAttribute("first"));
        }
        if (node.hasAttribute("last")) {
            n.setLast(node.getAttribute("last"));
        }
        if (node.hasAttribute("text")) {
            n.setText(node.getAttribute("text"));
        }
        if (node.hasAttribute("position")) {
            // A non-numeric position throws NumberFormatException, which is not caught here.
            n.setPosition(Integer.parseInt(node.getAttribute("position")));
        }
        if (node.hasAttribute("coords")) {
            n.setCoords(node.getAttribute("coords"));
        }
        if (node.hasAttribute("label")) {
            n.setLabel(node.getAttribute("label"));
        }
        if (node.hasAttribute("clip")) {
            n.setClip(node.getAttribute("clip"));
        }

        u.getAreas().add(n);
    }

    private void parsePropertyAnchor(NCLMedia u, Element node) {

        if (node.hasAttribute("value")) {
            u.getPropertyAnchor().add(new NCLPropertyAnchor(node.getAttribute("name"), node.getAttribute("value")));

        } else {
            // A property without a value is stored with an empty string as its value.
            u.getPropertyAnchor().add(new NCLPropertyAnchor(node.getAttribute("name"), ""));
        }
    }
}
