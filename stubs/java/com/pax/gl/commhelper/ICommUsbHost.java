// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): the USB host link.
// Only the members the library's callers use. See impl.PaxGLComm for where the bytes go.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        /**
         * True when the device's vendor is the terminal maker.
         */
        boolean isPaxDevice();
    }

    /**
     * The devices attached to this host (UsbManager's list).
     */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * Chooses the device connect() talks to; a null interface means the one at interfaceIndex.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);
}
