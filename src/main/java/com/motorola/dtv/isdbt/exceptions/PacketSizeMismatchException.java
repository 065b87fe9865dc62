/*
 * Checked NonLoggableException, constructed either with a message passed to the parent or with
 * none.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class PacketSizeMismatchException extends NonLoggableException{
	public PacketSizeMismatchException(String msg) {
		super(msg);
	}
	public PacketSizeMismatchException() {
	}

}
