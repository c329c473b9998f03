/*
 * Registers a package named NeptuneDiamondUser.SERVICE_PACKAGE with Robolectric's package manager,
 * then returns the DeviceDal that NeptuneDiamondUser gives for the application, so tests can read
 * and set the state of its printer, cash drawer and scanner.
 */
package com.pax.poslink.peripheries;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.pax.neptune.diamond.api.DeviceDal;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;

import org.robolectric.RuntimeEnvironment;

/** Installs the device service stand-in on the Robolectric device and hands out its DAL. */
final class DeviceService {
    /**
     * Not instantiable, since install is static.
     */
    private DeviceService() {
    }

    static DeviceDal install() {
        PackageInfo info = new PackageInfo();
        info.packageName = NeptuneDiamondUser.SERVICE_PACKAGE;
        // Only the package name is filled in. The tests show that peripherals report failure when
        // this registration is missing, so it must come before getDal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The result is cast to DeviceDal, and callers cast its getters further to the nested
        // types to reach their test controls.
        return (DeviceDal) NeptuneDiamondUser.getInstance().getDal(RuntimeEnvironment.getApplication());
    }
}
