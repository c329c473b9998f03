package com.pax.poslink.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode;
import com.pax.stub.SaleRequests;
import com.pax.stub.terminal.CableTerminalStandIn;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Transactions over USB: PaxUsbConnection through the comm helper's USB host to a terminal on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    private Context context;
    private ServerSocket peer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PaxUsbConnection.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        PaxUsbConnection.getInstance(context).close();
        if (peer != null) {
            peer.close();
        }
        System.clearProperty("stub.cable.port");
    }

    /** Attaches a device of the terminal maker's vendor id, with or without permission. */
    private UsbDevice attach(boolean permitted) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x2FB8);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private ProcessTransResult sale(String timeout) {
        PosLink posLink = new PosLink(context);
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.USB);
        setting.setTimeOut(timeout);
        posLink.SetCommSetting(setting);
        posLink.PaymentRequest = SaleRequests.creditSale("1250", "1");
        ProcessTransResult result = posLink.ProcessTrans();
        if (result.Code == ProcessTransResultCode.OK) {
            assertEquals("000000", posLink.PaymentResponse.ResultCode);
            assertEquals("1250", posLink.PaymentResponse.ApprovedAmount);
        }
        return result;
    }

    /** A peer on 127.0.0.1 that plays the terminal's side through the given script. */
    private void startPeer(PeerScript script) throws Exception {
        peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("stub.cable.port", String.valueOf(peer.getLocalPort()));
        Thread t = new Thread(() -> {
            try (Socket s = peer.accept()) {
                s.setSoTimeout(5000);
                script.run(s.getInputStream(), s.getOutputStream());
            } catch (Exception ignored) {
                // the test's assertions tell
            }
        });
        t.setDaemon(true);
        t.start();
    }

    interface PeerScript {
        void run(InputStream in, OutputStream out) throws Exception;
    }

    /** Reads STX..ETX LRC and returns the body. */
    static String readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int b;
        while (in.read() != 0x02) {
            // skip to STX
        }
        while ((b = in.read()) != 0x03) {
            body.write(b);
        }
        in.read();
        return body.toString("ISO-8859-1");
    }

    @Test
    public void saleOverUsb() throws Exception {
        attach(true);
        try (CableTerminalStandIn terminal = new CableTerminalStandIn()) {
            System.setProperty("stub.cable.port", String.valueOf(terminal.getPort()));
            ProcessTransResult result = sale("10000");
            assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        }
    }

    @Test
    public void noDeviceOrNoPermissionFailsTheSend() throws Exception {
        try (CableTerminalStandIn terminal = new CableTerminalStandIn()) {
            System.setProperty("stub.cable.port", String.valueOf(terminal.getPort()));
            ProcessTransResult result = sale("10000");
            assertEquals(ProcessTransResultCode.ERROR, result.Code);
            assertEquals("SEND DATA ERROR, RET = -1", result.Msg);

            attach(false);
            result = sale("10000");
            assertEquals(ProcessTransResultCode.ERROR, result.Code);
            assertEquals("SEND DATA ERROR, RET = -1", result.Msg);
        }
    }

    @Test
    public void silentTerminalTimesOut() throws Exception {
        attach(true);
        startPeer((in, out) -> {
            readRequest(in);
            Thread.sleep(3000);
        });
        long start = System.currentTimeMillis();
        ProcessTransResult result = sale("1000");
        assertEquals(ProcessTransResultCode.TimeOut, result.Code);
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void linkDroppedMidResponseIsARecvError() throws Exception {
        attach(true);
        startPeer((in, out) -> {
            readRequest(in);
            out.write(0x06);
            out.write("\u00020\u001cT01\u001c1.".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(300);
        });
        ProcessTransResult result = sale("10000");
        assertEquals(ProcessTransResultCode.ERROR, result.Code);
        assertEquals("RECV DATA ERROR", result.Msg);
    }

    @Test
    public void responseWithBadLrcIsRefusedAndSentAgain() throws Exception {
        attach(true);
        final int[] naks = {0};
        startPeer((in, out) -> {
            String body = readRequest(in);
            out.write(0x06);
            byte[] good = TerminalStandIn.frame(TerminalStandIn.answer(body)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] bad = good.clone();
            bad[bad.length - 1] ^= 0x55;
            out.write(bad);
            out.flush();
            while (in.read() != 0x15) {
                // wait for the NAK
            }
            naks[0]++;
            out.write(good);
            out.flush();
            while (in.read() != 0x06) {
                // wait for the ACK
            }
            out.write(0x04);
            out.flush();
            Thread.sleep(500);
        });
        ProcessTransResult result = sale("10000");
        assertEquals(result.Msg, ProcessTransResultCode.OK, result.Code);
        assertEquals(1, naks[0]);
    }

    @Test
    public void pluggingInAndAskingForPermissionAreHeard() {
        final int[] attached = {0};
        UsbUtil.registerAttachDeviceBroadcast(context, () -> attached[0]++);
        assertEquals(-1, PaxUsbConnection.getInstance(context).open());
        UsbDevice device = attach(false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, attached[0]);

        // Android 14 refuses a receiver of the app's own broadcast that does not say it is exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            UsbUtil.requestUSBPermissionIfNeed(context);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        context.sendBroadcast(new Intent("com.pax.poslink.USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Get permission to access the USB device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readSpanningChunksIsWhole() throws Exception {
        attach(true);
        startPeer((in, out) -> {
            out.write("ABCD".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(200);
            out.write("EFGHIJ".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(1000);
        });
        PaxUsbConnection usb = PaxUsbConnection.getInstance(context);
        assertEquals(0, usb.open());
        byte[] buf = new byte[16];
        assertEquals(10, usb.syncRead(buf, 10, 2000));
        byte[] expected = new byte[16];
        System.arraycopy("ABCDEFGHIJ".getBytes(StandardCharsets.ISO_8859_1), 0, expected, 0, 10);
        assertArrayEquals(expected, buf);
    }
}
