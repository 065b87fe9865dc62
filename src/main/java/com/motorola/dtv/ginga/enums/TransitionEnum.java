package com.motorola.dtv.ginga.enums;

/**
 * NCL event transitions; getValue is the NCL attribute value ("starts"...).
 */
public enum TransitionEnum {
	STARTS("starts"), STOPS("stops"), PAUSES("pauses"), RESUMES("resumes"), ABORTS("aborts");

	private String value;

	TransitionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the constant whose NCL value is the given one, or null
	 */
	public static TransitionEnum fromValue(String value) {
		for (TransitionEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
