package com.midera.tqlpencomm;

/**
 * Error handed to the scan, connect, write and descriptor listeners; the message says what failed.
 */
public class BLEException extends Exception {
    /**
     * The message is the only detail the listeners get.
     */
    public BLEException(String message) {
        super(message);
    }
}
