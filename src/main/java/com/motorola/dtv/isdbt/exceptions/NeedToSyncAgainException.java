/*
 * Checked exception with no message; AudioADTSES throws it when a sync check fails, so its caller
 * resets the buffer and retries.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class NeedToSyncAgainException extends Exception{

}
