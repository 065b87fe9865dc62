package com.motorola.dtv.ginga.enums;

/**
 * NCL event types; getValue is the NCL attribute value ("presentation"...).
 */
public enum EventTypeEnum {
	PRESENTATION("presentation"), SELECTION("selection"), ATTRIBUTION("attribution");

	private String value;

	EventTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the constant whose NCL value is the given one, or null
	 */
	public static EventTypeEnum fromValue(String value) {
		for (EventTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
