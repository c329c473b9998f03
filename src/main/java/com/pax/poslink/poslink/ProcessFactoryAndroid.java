/*
 * Chooses the transaction process object for a communication type: USB and Bluetooth go through a
 * cable-style process over the connections injected at construction, AIDL binds to a payment app
 * picked from the setting's host value, and every other type is handed to the default factory. The
 * context and both connections are held for the life of the factory and shared by every process it
 * creates.
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.ProcessWithCable;
import com.pax.poslink.aidl.PaxAIDLConnection;
import com.pax.poslink.aidl.ProcessAIDL;
import com.pax.poslink.bluetooth.BluetoohConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.connection.INormalConnection;

import java.util.HashMap;
import java.util.Map;

public class ProcessFactoryAndroid extends ProcessFactoryDefault {

    private Context appContext;
    private INormalConnection usbConnection;
    private IBluetoothConnection bluetoothConnection;

    public ProcessFactoryAndroid(Context context, INormalConnection usbConn, IBluetoothConnection btConn) {
        appContext = context;
        usbConnection = usbConn;
        bluetoothConnection = btConn;
    }

    @Override
    public ProcessBase create(String commTypeName, CommSetting commSetting) {
        ProcessBase process;
        if (commTypeName.equals("USB")) {
            process = new ProcessWithCable(usbConnection);
        } else if (commTypeName.equals("BLUETOOTH")) {
            // A null or non-numeric timeout makes parseInt throw NumberFormatException, so the
            // value stays at 120000.
            String timeout = commSetting.getTimeOut();
            int timeoutAsInt = 120000;
            try {
                timeoutAsInt = Integer.parseInt(timeout);
            } catch (NumberFormatException ex) {
                // Do nothing
            }
            process = new ProcessWithCable(new BluetoohConnection(bluetoothConnection, commSetting.getMacAddr(), timeoutAsInt));
        } else if (commTypeName.equals("AIDL")) {
            // Here the host field is read as a mode name; a mode missing from the table yields a
            // null package name.
            String packageName = getDefaultPackage(commSetting.getHost());
            process = new ProcessAIDL(new PaxAIDLConnection(appContext, packageName));
        } else {
            process = super.create(commTypeName, commSetting);
        }
        return process;
    }

    /**
     * The table is rebuilt on every call and looked up by exact, case-sensitive key, so "transit"
     * returns null while "TransIT" matches.
     */
    public static String getDefaultPackage(String mode) {
        Map<String, String> modeToPackage = new HashMap<>();
        modeToPackage.put("TransIT", "com.pax.us.pay.std.transit");
        modeToPackage.put("Vantiv", "com.pax.us.pay.std.vantiv");
        modeToPackage.put("FullIntegration", "com.pax.us.pay.std.fullintegration");
        modeToPackage.put("BridgeComm", "com.pax.us.pay.native.bridgecomm");
        modeToPackage.put("RapidConnect", "com.pax.us.pay.native.rapidconnect");
        return modeToPackage.get(mode);
    }

}
