package com.motorola.dtv.ginga.model;

/**
 * A meta element of the document head.
 */
public class NCLMeta {

	private String name;
	private String content;

	public NCLMeta(String name, String content) {
		this.name = name;
		this.content = content;
	}
}
