// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): its entry point.
//
// CONTRACT: the USB host and Bluetooth comms made here carry their bytes over TCP to
// 127.0.0.1 at the port in the Java system property "stub.cable.port", read at connect() time;
// whoever listens there plays the terminal at the other end of the cable (for instance
// com.pax.stub.terminal.CableTerminalStandIn). USB connect() also needs the device attached and
// permitted in Android's UsbManager; Bluetooth connect() needs a valid MAC address.
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;

public class PaxGLComm {
    private static PaxGLComm instance;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * One helper per application context.
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PaxGLComm(app);
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHostComm(context);
    }

    public IComm createBt(String address) {
        return new BtComm(address);
    }
}
