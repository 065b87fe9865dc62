/*
 * Checked base exception for the non-loggable parser errors, optionally carrying a message string.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class NonLoggableException extends Exception{
	public NonLoggableException(String msg) {
		super(msg);
	}
	public NonLoggableException() {
	}

}
