/*
 * Checks POSLinkScanner against the installed device scanner. Once opened and started, each code
 * the device reads reaches the listener, and by the time close returns the events end with
 * onFinish. Open returns CODE_NOT_SUPPORT without the service, and CODE_OPEN_SCANNER_FAIL while
 * another instance of the same type holds the scanner.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pax.dal.entity.EScannerType;
import com.pax.neptune.diamond.api.DeviceDal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class POSLinkScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scanReadsTheCodeShown() {
        DeviceDal.Scanner device = (DeviceDal.Scanner) DeviceService.install().getScanner(EScannerType.REAR);
        // Both handles are for REAR, so a read on the device handle reaches this scanner's
        // listener.
        POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.REAR);
        final List<String> events = new ArrayList<>();

        assertEquals(ProcessResult.CODE_OK, scanner.open().getCode());
        scanner.start(new POSLinkScanner.ScannerListener() {
            @Override
            public void onRead(String content) {
                events.add(content);
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // The code is read after start, so the listener is already set when the content arrives.
        device.read("4006381333931");
        assertEquals(ProcessResult.CODE_OK, scanner.close().getCode());

        List<String> expected = new ArrayList<>();
        expected.add("4006381333931");
        expected.add("finish");
        // The order matters: the read content comes first, then finish.
        assertEquals(expected, events);
    }

    @Test
    public void openFailsWhenTheScannerIsHeldOrTheServiceIsMissing() {
        // Called before install, so the missing service gives CODE_NOT_SUPPORT.
        assertEquals(ProcessResult.CODE_NOT_SUPPORT,
                POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.FRONT).open().getCode());

        DeviceService.install();
        // Two wrappers for the same FRONT type. The second open fails while the first holds the
        // scanner, and the first is closed in the finally block to free it.
        POSLinkScanner first = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.FRONT);
        POSLinkScanner second = POSLinkScanner.getPOSLinkScanner(context, POSLinkScanner.ScannerType.FRONT);
        assertEquals(ProcessResult.CODE_OK, first.open().getCode());
        try {
            assertEquals(ProcessResult.CODE_OPEN_SCANNER_FAIL, second.open().getCode());
        } finally {
            first.close();
        }
    }
}
