/*
 * Abstract base type for connector conditions; it declares no members.
 */
package com.motorola.dtv.ginga.model;

public abstract class NCLCondition {	
}
