/*
 * Unchecked exception that can be thrown bare or wrapping another exception as its cause.
 */
package com.galmetia.smartwheel.utils;

public class UnsupportedListException extends RuntimeException {
    private static final long serialVersionUID = -2335633195058826012L;

    public UnsupportedListException() {
    }

    public UnsupportedListException(Exception e) {
        super(e);
    }
}
