/*
 * NonLoggableException subclass that adds no fields or constructors and carries no message.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class TSHeaderErrorException extends NonLoggableException{
}
