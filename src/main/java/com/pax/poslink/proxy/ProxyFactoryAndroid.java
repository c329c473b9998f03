/*
 * Builds a Proxy whose POS-side connection matches the comm type: USB wraps the USB connection,
 * BLUETOOTH wraps the Bluetooth connection with the setting's MAC address, and any other type goes
 * to the base factory. Every Proxy built for USB or BLUETOOTH gets the same host connection and
 * handler list.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.bluetooth.BluetoothPosConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.usb.UsbPosConnection;

import java.util.List;

public class ProxyFactoryAndroid extends ProxyFactory {

    private INormalConnection usbConnection;
    private ProxyHostConnection hostConnection;
    private IBluetoothConnection bluetoothConnection;
    private List<CommandHandler> commandHandlers;

    public ProxyFactoryAndroid(INormalConnection usbConnection,
                               IBluetoothConnection bluetoothConnection,
                               List<CommandHandler> commandHandlers,
                               ProxyHostConnection hostConnection) {

        this.usbConnection = usbConnection;
        this.bluetoothConnection = bluetoothConnection;
        this.commandHandlers = commandHandlers;
        this.hostConnection = hostConnection;
    }

    @Override
    public Proxy create(CommSetting commSetting) {
        Proxy proxy;
        // Calling equals on the constant means a null type falls through to the base factory
        // rather than throwing.
        if ("USB".equals(commSetting.getType())) {
            ProxyPosConnection posConnection = new UsbPosConnection(usbConnection);
            proxy = new Proxy(posConnection, hostConnection, commandHandlers);
        } else if ("BLUETOOTH".equals(commSetting.getType())) {
            // A new wrapper is built on each call with the setting's current MAC address, so a
            // changed address applies to the next proxy created.
            ProxyPosConnection posConnection = new BluetoothPosConnection(bluetoothConnection, commSetting.getMacAddr());
            proxy = new Proxy(posConnection, hostConnection, commandHandlers);
        } else {
            proxy = super.create(commSetting);
        }

        return proxy;
    }
}
