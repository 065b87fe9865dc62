/*
 * Checked exception carrying a message and, optionally, its underlying cause.
 */
package com.motorola.dtv.ginga.lua.canvas;

public class LuaException extends Exception {

	public LuaException(String message) {
		super(message);
	}

	public LuaException(String message, Throwable e) {
		super(message, e);
	}
}
