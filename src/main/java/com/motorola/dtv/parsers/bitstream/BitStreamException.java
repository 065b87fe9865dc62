package com.motorola.dtv.parsers.bitstream;

/**
 * Thrown when a bit stream is read past its end or asked for an invalid bit count.
 */
public class BitStreamException extends Exception {
    private static final long serialVersionUID = 1L;

    public BitStreamException() {
        super();
    }
}
