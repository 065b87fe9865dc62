/*
 * Exception the memory pools throw when they cannot hand out a buffer or take one back.
 */
package com.motorola.dtv.memory;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;

public class InvalidMemoryException extends NonLoggableException {
	
}
