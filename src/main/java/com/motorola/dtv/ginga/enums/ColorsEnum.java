/*
 * Maps named colors to hex RGB strings of the form #RRGGBB, read through getValue.
 */
package com.motorola.dtv.ginga.enums;

public enum ColorsEnum {
	WHITE("#FFFFFF"), BLACK("#000000"), SILVER("#C0C0C0"), GRAY("#808080"), RED("#FF0000"), 
	MAROON("#800000"), FUCHSIA("#FF00FF"), PURPLE("#800080"), LIME("#00FF00"), GREEN("#008000"), 
	YELLOW("#FFFF00"), OLIVE("#808000"), BLUE("#0000FF"), NAVY("#000080"), AQUA("#00FFFF"), 
	/**
	 * TRANSPARENT has no hex code, so its value is empty.
	 */
	TEAL("#008080"), TRANSPARENT("");

	private String value;

	ColorsEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
