/*
 * Builds the document's region base from a regionBase element. Each region is parsed with its
 * nested regions into a tree, and its geometry attributes are read as percent or raw values.
 * importBase entries pull in the regions of another NCL document. A region whose id already exists
 * is merged rather than duplicated, both at top level and when a nested region matches a top-level
 * one. Parsed imported documents are cached in PrivateBaseHandler by URI, so each file is parsed
 * only once.
 */
package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLRegion;
import com.motorola.dtv.ginga.model.NCLRegionBase;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;
import com.motorola.dtv.ginga.util.NCLUtils;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLRegionParser {

    private static NCLRegionParser instance = new NCLRegionParser();
    /**
     * Only read and written by the accessors; the parsing methods below do not use it.
     */
    private NCLImportParser importParser;

    private NCLRegionParser() {
    }

    /**
     * Works on the document's current region base, so parseUpdate must have set one before this
     * runs.
     */
    public void parseRegion(NCLDocument document, Element region) {

        // Passing the top-level list lets nested regions take over matching top-level entries.
        NCLRegion aux = parseRecursiveRegion(null, region, document.getRegionBase().getRegions());

        // A region already declared with the same id is replaced, keeping its children
        if (document.getRegionBase().getRegions().contains(aux)) {
            int pos = document.getRegionBase().getRegions().indexOf(aux);
            aux.getRegions().addAll(document.getRegionBase().getRegions().get(pos).getRegions());
            document.getRegionBase().getRegions().set(pos, aux);

        } else {
            document.getRegionBase().addRegion(aux);
        }

    }

    /**
     * Returns the region built from the element when parent is null, and the parent otherwise.
     * Recursive calls discard the result; their effect is to attach the child to aux.
     */
    private NCLRegion parseRecursiveRegion(NCLRegion parent, Element region, List<NCLRegion> lr) {

        NCLRegion aux = createRegion(region);

        NodeList children = region.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {

            Node no = children.item(i);

            if (no instanceof Element) {
                Element elem = (Element) no;
                if (elem.getTagName().toLowerCase(Locale.US).equals("region")) {

                    // Children are attached before this region is attached to its own parent, so
                    // the subtree is built from the bottom up.
                    parseRecursiveRegion(aux, elem, lr);
                }
            }
        }

        if (parent != null) {

            // Example: a top-level "r1" was declared earlier, and a later region "screen" nests
            // another "r1". The nested "r1" takes the children of the top-level one, that entry is
            // removed from lr, and the new "r1" becomes a child of "screen".
            if (lr.contains(aux)) {
                int pos = lr.indexOf(aux);
                aux.getRegions().addAll(lr.get(pos).getRegions());
                lr.remove(pos);
            }
            parent.getRegions().add(aux);
            aux.setParent(parent);
            return parent;

        } else {
            return aux;
        }
    }

    public void parseUpdate(NCLDocument document, Element regionBase) throws NCLParseException {

        // A fresh base replaces any region base set earlier, so a second regionBase element
        // discards the regions of the first.
        NCLRegionBase auxBase = new NCLRegionBase(regionBase.getAttribute("id"));

        if (regionBase.hasAttribute("device")) {
            auxBase.setDevice(regionBase.getAttribute("device"));
        }

        document.setRegionBase(auxBase);

        NodeList children = regionBase.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node no = children.item(i);

            if (no instanceof Element) {

                Element node2 = (Element) no;
                String tagName = node2.getTagName();

                // Matching uses the lowercased name, and the error message also reports it
                // lowercased.
                switch (tagName.toLowerCase(Locale.US)) {

                    case "region":
                        this.parseRegion(document, node2);
                        break;
                    case "importbase":
                        this.parseImportRegion(document, node2);
                        break;
                    default:
                        throw new RuntimeException("name invalid " + tagName.toLowerCase(Locale.US));
                }

            }
        }
    }


    private void parseImportRegion(NCLDocument document, Element node2) throws NCLParseException {

        String uri = node2.getAttribute("documentURI");

        NCLDocument aux;

        PrivateBaseHandler privateBase = PrivateBaseHandler.getInstance();

        try {
            // Documents are cached under the raw documentURI string, and a cached document is
            // reused without being parsed again.
            if (!PrivateBaseHandler.getInstance().containsDocument(uri)) {
                // The imported file goes through the full document parser, including its own head
                // and body.
                aux = NCLDocumentParser.getInstance().parseDocument(Uri.parse(uri));
                privateBase.addNclDocument(uri, aux.getId(), aux);

            } else {
                aux = privateBase.getNclDocumentByURI(uri);
            }


            // With region set, the imported top-level regions become children of the region with
            // that id, which is first created empty at top level if missing. Without it, they are
            // added straight to the top level.
            if (node2.hasAttribute("region")) {

                String regionBaseName = node2.getAttribute("region");
                NCLRegion region = new NCLRegion(regionBaseName);

                // The contains check keeps an existing region of that id, with its children,
                // instead of adding a second one.
                if (!document.getRegionBase().getRegions().contains(region)) {
                    document.getRegionBase().addRegion(region);
                }

                for (NCLRegion re : aux.getRegionBase().getRegions()) {

                    // The same region objects held by the cached imported document are added here,
                    // not copies.
                    document.getRegionBase().getRegionById(regionBaseName).getRegions().add(re);
                }

            } else {

                for (NCLRegion re : aux.getRegionBase().getRegions()) {

                    document.getRegionBase().getRegions().add(re);
                }
            }

        } catch (Exception e) {
            // Any failure, including one from the nested document parse, is rewrapped with its
            // message.
            throw new NCLParseException(e.getMessage(), e);
        }
    }

    /**
     * left, right, top, bottom, width and height each set their percent flag first, because the
     * ternary that follows reads that flag back to choose NCLUtils.getPercentualValue or
     * getRawValue.
     */
    public NCLRegion createRegion(Element region) {
        NCLRegion aux;

        String id = region.getAttribute("id");
        aux = new NCLRegion(id);

        if (region.hasAttribute("title")) {
            aux.setTitle(region.getAttribute("title"));
        }

        if (region.hasAttribute("left")) {
            String left = region.getAttribute("left");


            aux.setLeftPercent(NCLUtils.isPercentualValue(left));

            aux.setLeft(aux.isLeftPercent() ? NCLUtils.getPercentualValue(left) : NCLUtils.getRawValue(left));
        }

        if (region.hasAttribute("right")) {
            String right = region.getAttribute("right");

            aux.setRightPercent(NCLUtils.isPercentualValue(right));
            aux.setRight(aux.isRightPercent() ? NCLUtils.getPercentualValue(right) : NCLUtils.getRawValue(right));

            // Only right and bottom also record their presence with a separate flag.
            aux.setHasRight(true);
        }

        if (region.hasAttribute("top")) {
            String top = region.getAttribute("top");

            aux.setTopPercent(NCLUtils.isPercentualValue(top));
            aux.setTop(aux.isTopPercent() ? NCLUtils.getPercentualValue(top) : NCLUtils.getRawValue(top));
        }

        if (region.hasAttribute("bottom")) {
            String bottom = region.getAttribute("bottom");

            aux.setBottomPercent(NCLUtils.isPercentualValue(bottom));
            aux.setBottom(aux.isBottomPercent() ? NCLUtils.getPercentualValue(bottom) : NCLUtils.getRawValue(bottom));

            aux.setHasBottom(true);
        }

        if (region.hasAttribute("width")) {
            String width = region.getAttribute("width");

            aux.setWidthPercent(NCLUtils.isPercentualValue(width));
            aux.setWidth(aux.isWidthPercent() ? NCLUtils.getPercentualValue(width) : NCLUtils.getRawValue(width));
        }

        if (region.hasAttribute("height")) {
            String height = region.getAttribute("height");

            aux.setHeightPercent(NCLUtils.isPercentualValue(height));
            aux.setHeight(aux.isHeightPercent() ? NCLUtils.getPercentualValue(height) : NCLUtils.getRawValue(height));
        }

        if (region.hasAttribute("zIndex")) {
            // A non-numeric zIndex throws NumberFormatException, which is not caught here.
            aux.setZIndex(Integer.parseInt(region.getAttribute("zIndex")));
        }

        if (region.hasAttribute("movable")) {
            // Any value other than "true", in any letter case, gives false.
            aux.setMovable(region.getAttribute("movable").equalsIgnoreCase("true"));
        }

        if (region.hasAttribute("resizable")) {
            aux.setResizable(region.getAttribute("resizable").equalsIgnoreCase("true"));
        }

        if (region.hasAttribute("decorated")) {
            aux.setDecorated(region.getAttribute("decorated").equalsIgnoreCase("true"));
        }

        return aux;
    }

    public NCLImportParser getImportParser() {
        return importParser;
    }

    public void setImportParser(NCLImportParser importParser) {
        this.importParser = importParser;
    }

    public static NCLRegionParser getInstance() {
        return instance;
    }
}
