// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): its USB host
// comm. The device list and permission come from Android's UsbManager; the bytes go over the
// TCP cable of CableComm (see PaxGLComm).
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

class UsbHostComm extends CableComm implements ICommUsbHost {
    /**
     * USB vendor id of the terminal maker's devices.
     */
    static final int PAX_VENDOR_ID = 0x2FB8;

    private final Context context;
    private UsbDevice device;

    UsbHostComm(Context context) {
        this.context = context;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        UsbManager manager = usbManager();
        if (manager == null) {
            return null;
        }
        ArrayList<IUsbDeviceInfo> list = new ArrayList<>();
        for (final UsbDevice d : manager.getDeviceList().values()) {
            list.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return d;
                }

                @Override
                public boolean isPaxDevice() {
                    return d.getVendorId() == PAX_VENDOR_ID;
                }
            });
        }
        return list;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
        // Over the TCP cable every interface carries the same bytes: only the device matters.
        this.device = device;
    }

    /**
     * Fails unless the chosen device is still attached and the app holds permission for it.
     */
    @Override
    public void connect() throws CommException {
        UsbManager manager = usbManager();
        if (device == null || manager == null) {
            throw new CommException("no USB device set");
        }
        if (!manager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new CommException("USB device detached");
        }
        if (!manager.hasPermission(device)) {
            throw new CommException("no permission for the USB device");
        }
        super.connect();
    }
}
