/*
 * Tells whether an NCLEvent came from a document port or a link.
 */
package com.motorola.dtv.ginga.enums;

public enum EventOriginEnum {
	/**
	 * Node
	 */
	PORTS,
	/**
	 * Link
	 */
	CONNECTORS
}
