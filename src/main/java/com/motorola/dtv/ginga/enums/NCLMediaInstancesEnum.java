/*
 * Lists media-instance modes, each tagged with a fixed integer code from 0 to 2.
 */
package com.motorola.dtv.ginga.enums;

public enum NCLMediaInstancesEnum {

	NEW(0), INST_SAME(1), GRAD_SAME(2);

	private int value;

	NCLMediaInstancesEnum(int value) {
		this.value = value;
	}
}
