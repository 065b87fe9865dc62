/*
 * Checked exception with no members; AudioABNTInconsistence extends it and the parse methods
 * declare it.
 */
package com.motorola.dtv.isdbt.exceptions;

@SuppressWarnings("serial")
public class ParserException extends Exception {

}
