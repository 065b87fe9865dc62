/*
 * Fills a document's descriptor base from a descriptorBase element. Plain descriptors are built
 * from their attributes and descriptorParam children and added to the base. Descriptor switches
 * collect their own descriptors, bind rules and a default descriptor looked up in the base.
 * Descriptor attributes are resolved against the document's region and transition bases, so those
 * must already be parsed. Malformed input raises NCLParseException or an unchecked exception from
 * the number parsers.
 */
package com.motorola.dtv.ginga.parser;

import android.net.Uri;

import com.motorola.dtv.ginga.model.NCLBindRule;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLDescriptorBase;
import com.motorola.dtv.ginga.model.NCLDescriptorSwitch;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.model.NCLRegion;
import com.motorola.dtv.ginga.model.NCLRegionBase;
import com.motorola.dtv.ginga.model.NCLRule;
import com.motorola.dtv.ginga.model.NCLTransition;
import com.motorola.dtv.ginga.model.NCLTransitionBase;
import com.motorola.dtv.ginga.parser.exceptions.NCLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NCLDescriptorParser {
	private static NCLDescriptorParser instance = new NCLDescriptorParser();
	
	private NCLDescriptorParser() {}
	
	public static NCLDescriptorParser getInstance() {
		return instance;
	}
		
	public void parseUpdate(NCLDocument parent, Element e) throws NCLParseException {
		// The base is attached before its children are read, because descriptor and switch parsing
		// reach it through parent.getDescriptorBase().
		NCLDescriptorBase dbase = NCLDescriptorBase.getInstance(e.getAttribute("id"));
    	parent.setDescriptorBase(dbase);

	    NodeList nodesDescriptor = e.getChildNodes();
	    for (int j = 0; j < nodesDescriptor.getLength(); j++) {
	      Node n = nodesDescriptor.item(j);
	      if (n instanceof Element) {
	        Element f = (Element) n;                         
	        switch (f.getTagName()) {
	        // Only the camel-case importBase tag is accepted here.
	        case "importBase":
				NCLImportParser.getInstance().parseUpdate(parent, f);
	          break;
	        case "descriptor":
	          parseDescriptor(parent, f);
	          break;
	        case "descriptorSwitch":
	          parseDescriptorSwitch(parent, f);
	          break;
	        default:
	          // Unknown children abort with an unchecked exception.
	          throw new RuntimeException("name invalid " + f.getTagName());
	        }
	      }
	    }		
  }

	private void parseDescriptorSwitch(NCLDocument parent,
			Element f) throws NCLParseException {
	    NCLDescriptorSwitch dswitch = new NCLDescriptorSwitch(f.getAttribute("id"));
	    NCLDescriptor descriptor;
    	NodeList children = f.getChildNodes();

	    // Children are matched case-insensitively, and unknown tags are skipped rather than
	    // rejected.
	    for (int i = 0; i < children.getLength(); i++) {
	    	Node node = children.item(i);
	    	if (!(node instanceof Element)) {
	    		continue;
	    	}
	    	
	    	Element child = (Element) node;
	    	if (child.getTagName().equalsIgnoreCase("descriptor")) {
	    		// Descriptors inside a switch go only to the switch's own list, not to the
	    		// descriptor base.
	    		descriptor = buildDescriptor(parent, child);
	            dswitch.getDescriptors().add(descriptor);
	    	}
	    	else if (child.getTagName().equalsIgnoreCase("bindRule")) {
	    		parseBindRule(dswitch, child);
	    	}
	    	else if (child.getTagName().equalsIgnoreCase("defaultDescriptor")) {
	    		parseDefaultDescriptor(parent, dswitch, child);
	    	}
	    }

	    // The switch is registered only after all its children are read.
	    parent.getDescriptorBase().addDescriptorSwitch(dswitch);
	  }

	private void parseDefaultDescriptor(NCLDocument parent, NCLDescriptorSwitch dswitch, Element child)
		throws NCLParseException {
		if (!child.hasAttribute("descriptor")){
			throw new NCLParseException("Incomplete Default Descriptor for Descriptor Switch " + dswitch.getId());
		}
		
		// The default must name a descriptor already in the base, meaning a plain descriptor
		// declared earlier. Descriptors declared inside the switch do not count.
		String id = child.getAttribute("descriptor");
		// A descriptor holding only the id serves as the probe for contains and indexOf, so the
		// match depends on how NCLDescriptor defines equality.
		NCLDescriptor d = new NCLDescriptor(id);
		NCLDescriptorBase dbase = parent.getDescriptorBase();
		if (!dbase.contains(d)) {
			throw new NCLParseException("Invalid Descriptor for Default Descriptor: " + id);
		}
		dswitch.setDefaultDescriptor(dbase.get(dbase.indexOf(d)));
	}

	private void parseBindRule(NCLDescriptorSwitch dswitch, Element el)
			throws NCLParseException {
		NCLBindRule rule = new NCLBindRule();
		if (!el.hasAttribute("constituent") || !el.hasAttribute("rule")) {
			throw new NCLParseException("Bind Rule requires both Rule and Constituent attributes.");
		}
		// Constituent and rule are stored as objects built from the id strings alone; nothing is
		// resolved against other bases here.
		rule.setConstituent(new NCLNode(el.getAttribute("constituent")));
		rule.setRule(new NCLRule(el.getAttribute("rule")));
		
		dswitch.addBindRule(rule);
	}

	private void parseDescriptor(NCLDocument nclDocument, Element e) throws NCLParseException {
		NCLDescriptor descriptor = buildDescriptor(nclDocument, e);
		
		nclDocument.getDescriptorBase().addDescriptor(descriptor);
	}

	private NCLDescriptor buildDescriptor(NCLDocument nclDocument, Element e) throws NCLParseException {
	    NCLDescriptor descriptor = new NCLDescriptor(e.getAttribute("id"));
	    // Tag attributes are read before the descriptorParam children.
	    parseDescriptorTag(nclDocument, e, descriptor);
		parseDescriptorParameters(e, descriptor);		
		return descriptor;
	}

	private void parseDescriptorParameters(Element e, NCLDescriptor descriptor) throws NCLParseException {
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			// Only descriptorParam children are read; other children are ignored.
			if (child.getTagName().equalsIgnoreCase("descriptorParam")) {
				parseDescriptorParameter(child, descriptor);
			}
		}
		
	}

	private void parseDescriptorParameter(Element child, NCLDescriptor descriptor)
		throws NCLParseException {
		
		// Both name and value are required, and the pair is stored keyed by name.
		if (!child.hasAttribute("name") || ! child.hasAttribute("value")) {
			throw new NCLParseException("Descriptor Parameter bad format on " + descriptor.getId());
		}
		descriptor.getDescriptorParameters().put(child.getAttribute("name"), child.getAttribute("value"));
	}

	private void parseDescriptorTag(NCLDocument nclDocument, Element e, NCLDescriptor descriptor)
			throws NCLParseException {
		
		// A region attribute needs a region base already on the document and a region with that id
		// in it. If either is missing, NCLParseException is raised.
		if (e.hasAttribute("region")) {
			NCLRegionBase regionBase = nclDocument.getRegionBase();
			if (regionBase == null) {
				throw new NCLParseException("Region Base " + 
						e.getAttribute("region") + " is not defined.");
			}

			String regionId = e.getAttribute( "region");
			NCLRegion region = regionBase.getRegionById(regionId);
			if (region != null)
				descriptor.setRegion(region);
			else {
				throw new NCLParseException("Region " + 
						regionId + " is not defined.");
			}
		}

		// player is always set, as an empty string when absent.
		descriptor.setPlayerName(e.getAttribute( "player"));

		if (e.hasAttribute("explicitDur")) {
			String duration = e.getAttribute( "explicitDur");
			// The last character is dropped as the unit and the rest is read as whole seconds, so
			// "5s" gives 5 * 1000 = 5000. A fractional value such as "1.5s" throws
			// NumberFormatException.
			descriptor.setExplicitDuration(Long.parseLong(duration.substring(0, duration.length() - 1))*1000);
		}

		// An absent freeze reads as empty and parses to false; only a case-insensitive "true"
		// yields true.
		descriptor.setFreeze(Boolean.parseBoolean(e.getAttribute( "freeze")));
		
		if (e.hasAttribute("focusIndex"))
			descriptor.setFocusIndex(e.getAttribute( "focusIndex"));
		
    	if (e.hasAttribute("moveUp")) {
    		descriptor.setMoveUp(e.getAttribute( "moveUp"));
    	}
    	
    	if (e.hasAttribute("moveDown")) {
    		descriptor.setMoveDown(e.getAttribute( "moveDown"));
    	}
    	
    	if (e.hasAttribute("moveLeft")) {
	    	descriptor.setMoveLeft(e.getAttribute( "moveLeft"));
    	}
    	
    	if (e.hasAttribute("moveRight")) {
    		descriptor.setMoveRight(e.getAttribute( "moveRight"));
    	}
    	
    	if (e.hasAttribute("focusSrc")) {
    		descriptor.setFocusSrc(Uri.parse(e.getAttribute( "focusSrc")));   	
    	}
    	
    	if (e.hasAttribute("focusBorderColor")) {
    		descriptor.setFocusBorderColor(e.getAttribute( "focusBorderColor"));
    	}
    	
    	if (e.hasAttribute("focusBorderWidth")) {
    		// The width is first tried as a plain integer, so "3" gives 3 with the percent flag
    		// false.
    		try {
    			descriptor.setBorderWidthPercent(false);
    			descriptor.setFocusBorderWidth(Integer.parseInt(e.getAttribute( "focusBorderWidth")));
    		} catch (NumberFormatException ex) {
    			// It seems to be percentage
    			descriptor.setBorderWidthPercent(true);
    			// On failure the last character is dropped as a percent sign, so "10%" gives 10
    			// with the flag true. A value that is still not an integer throws out of the catch
    			// block.
    			String temp = e.getAttribute( "focusBorderWidth");
    			temp = temp.substring(0, temp.length()-1); //Removes % from attribute
    			descriptor.setFocusBorderWidth(Integer.parseInt(temp));
    		}
    	}
    	
    	if (e.hasAttribute("focusBorderTransparency")) {
    		descriptor.setFocusBorderTransparency(
    				Float.parseFloat(e.getAttribute( "focusBorderTransparency")));
    	}
    	
    	if (e.hasAttribute("focusSelSrc")) {
    		descriptor.setFocusSelSrc(Uri.parse(e.getAttribute( "focusSelSrc")));
    	}
    	
    	if (e.hasAttribute("selBorderColor")) {
    		descriptor.setSelBorderColor(e.getAttribute( "selBorderColor"));
    	}
    	
    	if (e.hasAttribute("grabFocus")) {
    		descriptor.setGrabFocus(Boolean.parseBoolean(e.getAttribute( "grabFocus")));
    	}
    	
    	if (e.hasAttribute("transIn")) {
    		// Ids are split on semicolons, so "fade;wipe" gives two lookups. The document's
    		// transition base must exist whenever transIn or transOut is present.
    		String transitions = e.getAttribute( "transIn");
    		String[] ids = transitions.split(";");
    		NCLTransitionBase transitionBase = nclDocument.getTransitionBase();
    		for (String id: ids) {
    			NCLTransition transition = new NCLTransition(id);
    			// Unknown transIn ids are skipped silently.
    			if (transitionBase.containsTransition(transition)) {
    				descriptor.getInputTransitions().add(
    					transitionBase.getTransition(
    							transitionBase.indexOf(transition)));
    			}
    		}
    	}

    	if (e.hasAttribute("transOut")) {
    		String transitions = e.getAttribute( "transOut");
    		String[] ids = transitions.split(";");
    		NCLTransitionBase transitionBase = nclDocument.getTransitionBase();
    		for (String id: ids) {
    			NCLTransition transition = new NCLTransition(id);
    			if (transitionBase.containsTransition(transition))
    				descriptor.getOutputTransitions().add(
    					transitionBase.getTransition(
    							transitionBase.indexOf(transition)));
    			else {
    				// Unlike transIn, an unknown transOut id aborts parsing.
    				throw new NCLParseException("Invalid transition " + id);
    			}
    		}
    	}
	}
}
