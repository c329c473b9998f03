// Stand-in for the on-device payment app (a host program that can't be had): its bound service
// for action com.pax.us.std.poslink.aidl, implementing POSLinkBridge.
package com.pax.stub.paymentapp;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.pax.us.pay.std.ecr.POSLinkBridge;

/**
 * doTrans answers each request synchronously. Once the service is destroyed (the app's process
 * is gone) its binder is dead and every call throws DeadObjectException.
 */
public class PaymentAppBridgeService extends Service {
    public static final String ACTION = "com.pax.us.std.poslink.aidl";

    private volatile boolean destroyed;

    private final POSLinkBridge.Stub bridge = new POSLinkBridge.Stub() {
        @Override
        public String doTrans(String jsonStr) throws RemoteException {
            checkAlive();
            return PaymentAppTrans.reply(jsonStr);
        }

        @Override
        public String init() throws RemoteException {
            checkAlive();
            return PaymentAppTrans.codeValue(0, getPackageName(), "");
        }
    };

    private void checkAlive() throws DeadObjectException {
        if (destroyed) {
            throw new DeadObjectException();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return bridge;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
