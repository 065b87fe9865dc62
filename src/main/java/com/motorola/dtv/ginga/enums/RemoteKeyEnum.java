package com.motorola.dtv.ginga.enums;

/**
 * Remote control keys. The on-screen pad buttons carry these constant names as tags; getValue
 * is the key name NCL (key, bindParam) and Lua (evt.key) use.
 */
public enum RemoteKeyEnum {
	CURSOR_UP("CURSOR_UP"), CURSOR_DOWN("CURSOR_DOWN"), CURSOR_LEFT("CURSOR_LEFT"),
	CURSOR_RIGHT("CURSOR_RIGHT"), ENTER("ENTER"), BACK("BACK"), RED("RED"), GREEN("GREEN"),
	YELLOW("YELLOW"), BLUE("BLUE"), KEY_0("0"), KEY_1("1"), KEY_2("2"), KEY_3("3"), KEY_4("4"),
	KEY_5("5"), KEY_6("6"), KEY_7("7"), KEY_8("8"), KEY_9("9");

	private String value;

	RemoteKeyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
