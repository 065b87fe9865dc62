/*
 * Checked exception under ParserException that adds no message, fields or constructors.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings ("serial")
public class AudioABNTInconsistence extends ParserException
{
}
