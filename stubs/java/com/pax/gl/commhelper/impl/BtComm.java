// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): its Bluetooth
// comm to a MAC address. The bytes go over the TCP cable of CableComm (see PaxGLComm).
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;

import com.pax.gl.commhelper.exception.CommException;

class BtComm extends CableComm {
    private final String address;

    BtComm(String address) {
        this.address = address;
    }

    @Override
    public void connect() throws CommException {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new CommException("invalid Bluetooth address: " + address);
        }
        super.connect();
    }
}
