/*
 * Checked NonLoggableException, built either with a message handed to the parent or without one.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings ("serial")
public class DSMCCInvalidPacketException extends NonLoggableException
{
	public DSMCCInvalidPacketException(String msg)
	{
		super(msg);
	}

	public DSMCCInvalidPacketException()
	{

	}
}
