package com.motorola.dtv.ginga.model;

/**
 * A metadata element; its content is not used.
 */
public class NCLMetadata {
}
