// Test helper: installs the payment-app stand-in (stubs/java com.pax.stub.paymentapp) into a
// Robolectric application the way the device would have it installed.
package com.pax.stub.paymentapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

/**
 * install lists the package in PackageManager with its two services and their actions, and makes
 * bindService with either action and that package reach the service's binder. kill ends the app's
 * process: both services are destroyed and every bound connection is told it is disconnected.
 */
public final class PaymentAppInstaller {
    private final Application app;
    private final ServiceController<PaymentAppBridgeService> bridge;
    private final ServiceController<PaymentAppCallbackService> callback;

    private PaymentAppInstaller(Application app, String packageName) {
        this.app = app;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        bridge = bind(packageName, PaymentAppBridgeService.class, PaymentAppBridgeService.ACTION);
        callback = bind(packageName, PaymentAppCallbackService.class, PaymentAppCallbackService.ACTION);
    }

    public static PaymentAppInstaller install(Application app, String packageName) {
        return new PaymentAppInstaller(app, packageName);
    }

    public PaymentAppCallbackService callbackService() {
        return callback.get();
    }

    public void kill() {
        // Both services end before the main looper runs again: a dead process answers nothing.
        bridge.get().onDestroy();
        callback.get().onDestroy();
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(null);
        }
    }

    /**
     * Runs a call that blocks until the main looper delivers a service callback: the call runs on
     * its own thread while this (main) thread idles the looper, for at most 10 s.
     */
    public static <T> T callIdling(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread thread = new Thread(task, "payment-app-call");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 10000;
        while (!task.isDone()) {
            if (System.currentTimeMillis() > end) {
                thread.interrupt();
                throw new TimeoutException("call did not return");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    private <T extends Service> ServiceController<T> bind(String packageName, Class<T> cls, String action) {
        Intent intent = new Intent(action).setPackage(packageName);
        ComponentName component = new ComponentName(packageName, cls.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent));
        return controller;
    }
}
