package com.pax.poslink.connection;

/**
 * A byte link to the terminal over a cable (USB, Bluetooth or UART), as ProcessWithCable drives it.
 * Negative results are errors.
 */
public interface INormalConnection {
    /**
     * Opens the link. Returns 0 on success, a negative code otherwise.
     */
    int open();

    /**
     * Reads up to size bytes into buf, waiting at most timeout ms. Returns the count read.
     */
    int syncRead(byte[] buf, int size, int timeout);

    /**
     * Writes data, waiting at most timeout ms. Returns a negative code on failure.
     */
    int syncWrite(String data, int timeout);

    /**
     * Drops any input not read yet.
     */
    void reset();

    void close();
}
