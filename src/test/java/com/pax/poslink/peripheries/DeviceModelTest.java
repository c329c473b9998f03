/*
 * Checks that DeviceModel.getSN returns an empty string until the device service package is
 * installed, and afterwards returns the serial set through ShadowBuild.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serialNumberComesFromTheDeviceOrIsEmpty() {
        // This runs before install, so it covers the case with no service present.
        assertEquals("", DeviceModel.getSN(context));

        // The package is installed before the serial is set, and the serial must then come back
        // unchanged.
        DeviceService.install();
        ShadowBuild.setSerial("1170012345");
        assertEquals("1170012345", DeviceModel.getSN(context));
    }
}
