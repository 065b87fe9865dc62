package com.motorola.dtv.ginga.model;

import android.net.Uri;

import com.motorola.dtv.ginga.enums.NCLMediaInstancesEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Media node holding its content anchors, its property anchors and its source. The anchor lists
 * have getters only, so callers add to the returned lists directly.
 */
public class NCLMedia extends NCLNode{

	private List<NCLContentAnchor> areas;
	private List<NCLPropertyAnchor> propertyAnchor;
	private Uri src;
	private String type;
	private NCLDescriptor descriptor;
	private NCLMedia referMedia;
	private NCLMediaInstancesEnum instance;

	public NCLMedia(String id) {
		super(id);
		this.areas = new ArrayList<NCLContentAnchor>();
		this.propertyAnchor = new ArrayList<NCLPropertyAnchor>();
	}

	public Uri getSrc() {
		return src;
	}

	public void setSrc(Uri src) {
		this.src = src;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public NCLDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(NCLDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public NCLMedia getReferMedia() {
		return referMedia;
	}

	public void setReferMedia(NCLMedia referMedia) {
		this.referMedia = referMedia;
	}
	
	public NCLMediaInstancesEnum getInstance() {
		return instance;
	}

	public void setInstance(NCLMediaInstancesEnum instance) {
		this.instance = instance;
	}
	
	public List<NCLContentAnchor> getAreas() {
		return areas;
	}
	
	public List<NCLPropertyAnchor> getPropertyAnchor() {
		return propertyAnchor;
	}
	
	/**
	 * Performance concern: The list implementation can be changed in order to improve the search
	 * @param id the node id
	 * @return NCLContentAnchor match or null
	 */
	public NCLContentAnchor getContentAnchorById(String id){
		// Matches through NCLContentAnchor equality on a probe with the id. Returns the first
		// equal entry in list order.
		NCLContentAnchor qNode = new NCLContentAnchor(id);
		if(areas.contains(qNode)){
			return areas.get(areas.indexOf(qNode));
		}
		else{
			return null;
		}
	}
	/**
	 * Performance concern: The list implementation can be changed in order to improve the search
	 * @param name the property name
	 * @return NCLPropertyAnchor or null
	 */
	public NCLPropertyAnchor getPropertyAnchorByName(String name){
		// The probe carries an empty value, so a match is found only if NCLPropertyAnchor equality
		// is decided by the name.
		NCLPropertyAnchor qNode = new NCLPropertyAnchor(name,"");
		if(propertyAnchor.contains(qNode)){
			return propertyAnchor.get(propertyAnchor.indexOf(qNode));
		}
		else{
			return null;
		}
	}
	/**
	 * Performance concern: The list implementation can be changed in order to improve the search
	 * @param label the anchor label
	 * @return NCLContentAnchor or null
	 */
	public NCLContentAnchor getContentAnchorByLabel(String label){
		for (NCLContentAnchor anchor : areas) {
			// Every area needs a non-null label here. The first matching area in list order is
			// returned.
			if (anchor.getLabel().equals(label))
				return anchor;
		}
		return null;
	}
	
	/**
	 * This method updates the property value on this node's property anchors list
	 * @param property
	 * @param value
	 */
	public void updatePropertyValue(String property, String value) {
		// Unknown property names are ignored, and no new anchor is created for them.
		NCLPropertyAnchor propertyToUpdate=getPropertyAnchorByName(property);
		if (propertyToUpdate!= null)
			propertyToUpdate.setValue(value);
		
	}

}
