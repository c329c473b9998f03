// Stand-in for the device service client library: it hands out the DAL of the device's service
// layer, which only exists where the service app is installed. The DAL here is the local
// DeviceDal (one per process, like the one device).
package com.pax.neptune.diamond.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pax.dal.IDAL;

public class NeptuneDiamondUser {
    /** The device service app that must be installed for the DAL to be had. */
    public static final String SERVICE_PACKAGE = "com.pax.neptune.diamond";

    private static final NeptuneDiamondUser INSTANCE = new NeptuneDiamondUser();

    private DeviceDal dal;

    public static NeptuneDiamondUser getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalStateException when the device service is not installed
     */
    public synchronized IDAL getDal(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Device service not installed: " + SERVICE_PACKAGE, e);
        }
        if (dal == null) {
            dal = new DeviceDal();
        }
        return dal;
    }
}
