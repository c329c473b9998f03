/*
 * Checks POSLinkCashDrawer.open against the installed device service. A successful open raises the
 * drawer's open count by exactly one and returns CODE_OK. A missing service and a detached drawer
 * both give CODE_CASH_DRAWER_ERROR, and the detached case also gives its matching message.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pax.neptune.diamond.api.DeviceDal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POSLinkCashDrawerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void openOpensTheDrawer() {
        DeviceDal.CashDrawer drawer = (DeviceDal.CashDrawer) DeviceService.install().getCashDrawer();
        // The count is compared as a before-and-after difference, so the test holds whatever count
        // the drawer already had.
        int before = drawer.getOpenCount();

        ProcessResult result = POSLinkCashDrawer.getInstance(context).open();

        assertEquals(ProcessResult.CODE_OK, result.getCode());
        assertEquals(before + 1, drawer.getOpenCount());
    }

    @Test
    public void drawerErrorAndMissingServiceAreFailures() {
        // Called before install, so this covers the missing-service case.
        assertEquals(ProcessResult.CODE_CASH_DRAWER_ERROR, POSLinkCashDrawer.getInstance(context).open().getCode());

        DeviceDal.CashDrawer drawer = (DeviceDal.CashDrawer) DeviceService.install().getCashDrawer();
        // Attachment is restored in the finally block, so a failed assertion does not leave the
        // drawer detached for later use.
        drawer.setAttached(false);
        try {
            ProcessResult result = POSLinkCashDrawer.getInstance(context).open();
            assertEquals(ProcessResult.CODE_CASH_DRAWER_ERROR, result.getCode());
            assertEquals(ProcessResult.MESSAGE_CASH_DRAWER_ERROR, result.getMessage());
        } finally {
            drawer.setAttached(true);
        }
    }
}
