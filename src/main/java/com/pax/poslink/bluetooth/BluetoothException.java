/*
 * Checked exception that Bluetooth connections throw, carrying only a message.
 */
package com.pax.poslink.bluetooth;

public class BluetoothException extends Exception {

    private static final long serialVersionUID = 1L;

    public BluetoothException(String msg) {
        super(msg);
    }

}
