package com.motorola.dtv.ginga.enums;

/**
 * Connector actions; getValue is the NCL role name ("start", "stop"...).
 */
public enum ActionTypeEnum {
	START("start"), STOP("stop"), PAUSE("pause"), RESUME("resume"), ABORT("abort"), SET("set");

	private String value;

	ActionTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the constant whose NCL value is the given one, or null
	 */
	public static ActionTypeEnum fromValue(String value) {
		for (ActionTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
