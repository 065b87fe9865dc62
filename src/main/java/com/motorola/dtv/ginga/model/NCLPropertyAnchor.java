package com.motorola.dtv.ginga.model;

/**
 * Property of a media. Equality and hash use the name only, so a property built with any value
 * finds the one with that name.
 */
public class NCLPropertyAnchor {

	private String name;
	private String value;

	public NCLPropertyAnchor(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NCLPropertyAnchor && name != null
				&& name.equals(((NCLPropertyAnchor) obj).getName());
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
