package com.pax.poslink.bluetooth;

/**
 * A Bluetooth link to the terminal at a MAC address.
 */
public interface IBluetoothConnection {
    void connect(int timeout, String addr) throws BluetoothException;

    void send(byte[] data) throws BluetoothException;

    /**
     * Returns at most size bytes, possibly none.
     */
    byte[] recv(int size) throws BluetoothException;

    /**
     * Drops any input not read yet.
     */
    void reset();

    void disconnect();
}
