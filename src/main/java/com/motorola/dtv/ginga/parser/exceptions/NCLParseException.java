/*
 * Checked exception the NCL parsers throw for invalid element content, with a message and optional
 * cause.
 */
package com.motorola.dtv.ginga.parser.exceptions;

@SuppressWarnings("serial")
public class NCLParseException extends Exception {

	public NCLParseException(String errorMessage) {
		super(errorMessage);
	}

	public NCLParseException(String errorMessage, Throwable err) {
		super(errorMessage, err);
	}
}
