package com.pax.poslink.aidl;

/**
 * Thrown when no host package was set and more than one payment app is installed.
 */
public class MultipleBroadPosException extends Exception {
    public MultipleBroadPosException() {
        super("Multiple BroadPOS Found");
    }
}
