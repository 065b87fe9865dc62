/*
 * Holds a content anchor's attributes as the parser sets them. Of the fields declared here only
 * label has a getter, so the other values are written but not read back through this class.
 */
package com.motorola.dtv.ginga.model;

/**
 * Content anchor (area) of a media; the values are kept as written in the document.
 */
public class NCLContentAnchor extends NCLNode {

	private String begin;
	private String end;
	private String first;
	private String last;
	private String text;
	/**
	 * An int, so an anchor whose position is never set keeps 0.
	 */
	private int position;
	private String coords;
	private String label;
	private String clip;

	public NCLContentAnchor(String id) {
		super(id);
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setCoords(String coords) {
		this.coords = coords;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setClip(String clip) {
		this.clip = clip;
	}
}
