/*
 * Names lifecycle states such as started, paused and stopped; the constants carry no data.
 */
package com.motorola.dtv.ginga.enums;

public enum StateEnum {
	ABORTED, PAUSED, STARTED, STOPPED, RESUMED, RUNNING, WAITING;
}
