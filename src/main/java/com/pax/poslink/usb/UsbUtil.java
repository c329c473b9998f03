/*
 * Finds the attached PAX terminal and runs Android's USB permission flow for it. getDevice asks
 * the PaxGLComm USB host for peer devices and returns the first one flagged as a PAX device;
 * hasPermission and requestUSBPermissionIfNeed build on it. requestUSBPermissionIfNeed registers a
 * one-shot receiver with registerPermissionGrantBroadcast before calling requestPermission,
 * because the grant result arrives as a broadcast for the action both methods use. getInterface
 * and getEndPoint pick a CDC interface and a bulk endpoint for raw USB access.
 */
package com.pax.poslink.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbUtil {
    /**
     * False when no PAX device is attached, when the USB service is unavailable, or when access
     * has not been granted.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice posDevice = UsbUtil.getDevice(context);
        if (posDevice != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                if (usbManager.hasPermission(posDevice)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first bulk endpoint whose direction matches, such as UsbConstants.USB_DIR_IN;
     * null when the interface has none.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        int count = usbInterface.getEndpointCount();
        for (int i = 0; i < count; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == direction) {
                    return endpoint;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        int count = usbDevice.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface ifce = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == ifce.getInterfaceClass() ||
                    UsbConstants.USB_CLASS_COMM == ifce.getInterfaceClass()) {
                return ifce;
            }
        }
        return usbDevice.getInterface(0);
    }

    public static UsbDevice getDevice(Context context) {
        // Creates a fresh host helper on every call; returns null when the peer list is null or
        // holds no PAX device, and only the first match when several are attached.
        ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devices = host.getPeerDevice();
        if (devices != null) {
            for(ICommUsbHost.IUsbDeviceInfo device : devices) {
                if (device.isPaxDevice()) {
                    return device.getDevice();
                }
            }
        }
        return null;
    }

    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice device) {
        // Must equal the action filtered in registerPermissionGrantBroadcast, or the grant result
        // is never delivered. Mutable, so that the system can add the device and grant extras; a
        // mutable PendingIntent must name its package (Android 14).
        String ACTION_USB_PERMISSION = "com.pax.poslink.USB_PERMISSION";
        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, usbPermissionIntent);
    }

    /**
     * Receives the outcome of one permission request: onGranted with the device, or onFail when
     * access was refused.
     */
    public interface UsbPermissionCallback{
        void onGranted(UsbDevice device);
        void onFail();
    }
    /**
     * The receiver handles one broadcast and then unregisters itself, so it must be registered
     * again before each requestPermission call it should answer.
     */
    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback permissionCallback) {
        String ACTION_USB_PERMISSION = "com.pax.poslink.USB_PERMISSION";
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A grant that carries no device extra calls neither callback.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                permissionCallback.onGranted(device);
                            }
                        } else{
                            permissionCallback.onFail();
                        }
                    }
                }
                // Unregisters after any broadcast reaching it, so each callback fires at most once
                // per registration.
                context.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 14 a receiver of a broadcast that is not the system's must say whether it
        // is exported; the grant comes through this app's own PendingIntent, so it is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Runs the callback on ACTION_USB_DEVICE_ATTACHED. It runs only when getDevice finds a PAX
     * device with the same vendor and product ID. The receiver is never unregistered here.
     */
    public static void registerAttachDeviceBroadcast(final Context context, final Runnable attachDeviceCallback) {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice posDevice = UsbUtil.getDevice(context);
                    UsbDevice caughtDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (caughtDevice != null) {
                        if (posDevice != null) {
                            if (caughtDevice.getProductId() == posDevice.getProductId() &&
                                    caughtDevice.getVendorId() == posDevice.getVendorId())
                            attachDeviceCallback.run();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Does nothing when permission is already held; with no PAX device it shows a toast and logs
     * instead of asking. Otherwise it returns before the user answers, and the result shows later
     * through the callback's toasts.
     */
    public static void requestUSBPermissionIfNeed(final Context context) {
        // USB permission
        if (!hasPermission(context)) {
            final UsbDevice posDevice = getDevice(context);
            if (posDevice == null) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                LogStaticWrapper.getLog().v("Please plug in the POS machine with USB.");
            } else {
                // The receiver is registered before the request so the system's reply cannot
                // arrive with no one listening.
                registerPermissionGrantBroadcast(context, new UsbPermissionCallback() {
                    @Override
                    public void onGranted(UsbDevice device) {
                        Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                        LogStaticWrapper.getLog().v("USB Permission Granted");
                    }
                    @Override
                    public void onFail() {
                        Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                        LogStaticWrapper.getLog().v("USB Permission Granted Fail");
                    }
                });
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                requestPermission(context, usbManager, posDevice);
            }
        }
    }
}
