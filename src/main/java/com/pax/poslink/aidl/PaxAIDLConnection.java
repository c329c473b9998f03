/*
 * Connects to the payment service through the POSLinkBridge AIDL interface and trades one JSON
 * request for one reply synchronously through doTrans. connect resolves the service package with
 * findBroadPosPackage, binds it and waits on a ConditionVariable that onServiceConnected opens
 * after storing the bridge proxy. The static targetPackage is shared with AIDLCallbackConnection,
 * which also calls findBroadPosPackage, so the last value set decides the package both look for.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxAIDLConnection implements IAIDLConnection {

    /**
     * Values for setTargetPackage; each starts with one of the two prefixes findBroadPosPackage
     * searches when no package is set.
     */
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.fullintegration";
    public static final String VANTIV = "com.pax.us.pay.std.vantiv";
    public static final String TRANSIT = "com.pax.us.pay.std.transit";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";
    public static final String NATIVE_BRIDGE_COMM = "com.pax.us.pay.native.bridgecomm";

    private Context context;
    private POSLinkBridge bridge;
    private ConditionVariable connectionLatch;
    /**
     * Empty means search the installed apps; otherwise only this package is accepted.
     */
    static String targetPackage = "";
    private volatile boolean connected;

    public PaxAIDLConnection(Context context, String defaultPackageName) {
        this.context = context;
        setTargetPackage(defaultPackageName);
    }

    static void setTargetPackage(String defaultPackageName) {
        targetPackage = defaultPackageName;
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // disconnect unbinds and clears connected, so the next connect binds again instead of
            // returning SUCC.
            disconnect();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(service);
            connected = true;
            connectionLatch.open();
        }
    };

    @Override
    public String connect(int timeout) {
        connectionLatch = new ConditionVariable();
        // An already bound connection returns SUCC without looking up the package again.
        if (connected) return "SUCC";

        String resp;
        String targetPackage;
        try {
            targetPackage = findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return "ERROR:Multiple BroadPOS Found. Please specify host.";

        }
        if (TextUtils.isEmpty(targetPackage)) return "ERROR:BROADPOS NOT FOUND";

        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.aidl");
        intent.setPackage(targetPackage);

        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Waits up to timeout ms for onServiceConnected; on a timeout the binding is released.
        connectionLatch.block(timeout);
        if (!connected) context.unbindService(connection);
        resp = connected ? "SUCC" : "CONNECT TIMEOUT";

        return resp;
    }

    static String findBroadPosPackage(Context context) throws MultipleBroadPosException {
        String targetPackage;
        // With no package set, the apps found under both prefixes are pooled: exactly one is used,
        // two or more throw MultipleBroadPosException, and none gives an empty string that connect
        // reports as BROADPOS NOT FOUND.
        if (TextUtils.isEmpty(PaxAIDLConnection.targetPackage)) {
            List<String> allHostApps = AndroidUtil.lookForApps(context, "com.pax.us.pay.std");
            allHostApps.addAll(AndroidUtil.lookForApps(context, "com.pax.us.pay.native"));
            if (allHostApps.size() == 1) {
                targetPackage = allHostApps.get(0);
            } else if (allHostApps.size() > 1) {
                throw new MultipleBroadPosException();
            } else {
                targetPackage = "";
            }
        } else {
            // A set package is returned only if AndroidUtil.lookForApp finds it; for example,
            // TRANSIT set but not installed gives an empty string.
            targetPackage = AndroidUtil.lookForApp(context, PaxAIDLConnection.targetPackage) ? PaxAIDLConnection.targetPackage : "";
        }
        return targetPackage;
    }


    @Override
    public String doCommunication(String msg) {
        String resp;
        try {
            JSONObject req = new JSONObject();
            req.put("msg", msg);
            addHeaders(req);
            // doTrans blocks until the service answers; the msg field of its JSON reply is the
            // result.
            String response = bridge.doTrans(req.toString());
            resp = new JSONObject(response).getString("msg");
        } catch (DeadObjectException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            resp = "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (RemoteException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            resp = "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            resp = "ERROR:JSON ERROR";
        }
        return resp;
    }

    private void addHeaders(JSONObject req) throws JSONException {
        req.put("version", "1");
        req.put("app_unique", AndroidUtil.getPackageName(context));
    }

    @Override
    public void disconnect() {
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(connection);
            connected = false;
        }
    }
}
