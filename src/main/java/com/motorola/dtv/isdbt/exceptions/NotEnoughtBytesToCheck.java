/*
 * Extends Throwable directly, so it is neither an Exception nor an Error; AudioADTSES throws it
 * when too few bytes are buffered.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class NotEnoughtBytesToCheck extends Throwable {
}
