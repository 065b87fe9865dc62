package com.motorola.dtv.ginga.enums;

/**
 * Connector conditions; getValue is the NCL role name ("onBegin", "onEnd"...).
 */
public enum ConditionTypeEnum {
	ON_BEGIN("onBegin"), ON_END("onEnd"), ON_ABORT("onAbort"), ON_PAUSE("onPause"),
	ON_RESUME("onResume"), ON_SELECTION("onSelection");

	private String value;

	ConditionTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
