/*
 * Abstract base type for connector actions; it declares no members.
 */
package com.motorola.dtv.ginga.model;

public abstract class NCLAction {
}
