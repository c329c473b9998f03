// Stand-in for android_serialport_api.SerialPortPax (the device's native serial-port library):
// opens the device file, sets its line, and hands out streams on it.
package android_serialport_api;

import com.pax.stub.serial.Tty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortPax {
    private final Tty tty;

    /**
     * @param parity 'N', 'E' or 'O'
     * @param flags  open flags; none are used on this host
     * @throws SecurityException when the device may not be read and written
     * @throws IOException       when it cannot be opened or set
     */
    public SerialPortPax(File device, int baudRate, int dataBits, int parity, int stopBits, int flags)
            throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        tty = new Tty(device, baudRate, dataBits, parity, stopBits);
    }

    public InputStream getInputStream() {
        return tty.getInputStream();
    }

    public OutputStream getOutputStream() {
        return tty.getOutputStream();
    }

    public boolean isFdValid() {
        try {
            return tty.getFD().valid();
        } catch (IOException e) {
            return false;
        }
    }

    public void close() throws IOException {
        tty.close();
    }
}
