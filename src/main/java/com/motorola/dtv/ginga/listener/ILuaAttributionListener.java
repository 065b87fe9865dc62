/*
 * Single callback for receiving a named property value set from Lua.
 */
package com.motorola.dtv.ginga.listener;

import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface ILuaAttributionListener {

	public void propertyValueUpdated(String name, String value)
			throws GingaException;
}
