/*
 * Checked exception thrown by the player methods, with a message and an optional cause.
 */
package com.motorola.dtv.ginga.parser.exceptions;

@SuppressWarnings("serial")
public class GingaException extends Exception {

	public GingaException(String errorMessage) {
		super(errorMessage);
	}

	public GingaException(String errorMessage, Throwable err) {
		super(errorMessage, err);
	}
}
