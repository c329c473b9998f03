// Helper of the Casio serial-driver stand-ins (jp.co.casio.caios.framework.device.SerialCom and
// jp.co.casio.vx.framework.device.SerialCom, which the POS's Casio VR100 / VR7000 port classes
// load by reflection): what both drivers do with a serial device file.
//
// Port COMn is the device file named by the system property "stub.uart.COMn", else /dev/ttyS(n-1).
package com.pax.stub.serial;

import java.io.File;
import java.io.IOException;

public class CasioSerialBase {
    public static final int SERIAL_TYPE_COM1 = 1;
    public static final int SERIAL_TYPE_COM2 = 2;
    public static final int SERIAL_TYPE_COM3 = 3;
    public static final int SERIAL_TYPE_COM4 = 4;
    public static final int SERIAL_TYPE_COM5 = 5;
    public static final int SERIAL_TYPE_COM6 = 6;

    public static final int SERIAL_BOUDRATE_1200 = 1200;
    public static final int SERIAL_BOUDRATE_2400 = 2400;
    public static final int SERIAL_BOUDRATE_4800 = 4800;
    public static final int SERIAL_BOUDRATE_9600 = 9600;
    public static final int SERIAL_BOUDRATE_14400 = 14400;
    public static final int SERIAL_BOUDRATE_19200 = 19200;
    public static final int SERIAL_BOUDRATE_38400 = 38400;
    public static final int SERIAL_BOUDRATE_115000 = 115200;

    public static final int SERIAL_BITLEN_8 = 8;
    public static final int SERIAL_PARITY_NON = 'N';
    public static final int SERIAL_STOP_1 = 1;
    public static final int SERIAL_FLOW_NON = 0;

    private File device;
    private Tty tty;
    private int endStatus;

    /**
     * Picks the device of port type; only the local host is served. Returns 0, or -1 when the
     * device is absent or not readable and writable.
     */
    protected int openPort(int type, String host) {
        if (!"localhost".equals(host)) {
            return -1;
        }
        String path = System.getProperty("stub.uart.COM" + type, "/dev/ttyS" + (type - 1));
        File f = new File(path);
        if (!f.exists() || !f.canRead() || !f.canWrite()) {
            return -1;
        }
        device = f;
        return 0;
    }

    /**
     * Opens the device with its line settings; flow control other than none is not offered.
     */
    protected boolean connectPort(int baudRate, int bitLen, int parity, int stop, int flow) {
        if (device == null || flow != SERIAL_FLOW_NON) {
            return false;
        }
        try {
            tty = new Tty(device, baudRate, bitLen, parity, stop);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected void disconnectPort() {
        if (tty != null) {
            try {
                tty.close();
            } catch (IOException ignored) {
                // already released
            }
            tty = null;
        }
    }

    protected void closePort() {
        disconnectPort();
        device = null;
    }

    /**
     * Writes len bytes; getEndStatus tells whether it worked.
     */
    protected int write(byte[] data, int len) {
        try {
            tty.getOutputStream().write(data, 0, len);
            tty.getOutputStream().flush();
            endStatus = 0;
            return len;
        } catch (IOException | NullPointerException e) {
            endStatus = -1;
            return -1;
        }
    }

    /**
     * Reads what has arrived, without waiting: the count, 0 when nothing, -1 on error.
     */
    protected int read(byte[] buf) {
        try {
            int n = Math.min(tty.getInputStream().available(), buf.length);
            int got = n > 0 ? tty.getInputStream().read(buf, 0, n) : 0;
            endStatus = 0;
            return got;
        } catch (IOException | NullPointerException e) {
            endStatus = -1;
            return -1;
        }
    }

    protected int endStatus() {
        return endStatus;
    }
}
