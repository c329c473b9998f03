// Helper of the serial-port stand-ins (android_serialport_api.SerialPortPax and the Casio
// SerialCom classes): a serial device file (a real tty or a pseudo-terminal) opened for reading
// and writing, its line set with stty.
package com.pax.stub.serial;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Tty {
    private final RandomAccessFile file;
    private final FileInputStream in;
    private final FileOutputStream out;

    /**
     * Opens the device and sets its line: baud rate, data bits (5-8), parity 'N', 'E' or 'O',
     * stop bits (1 or 2), raw, no echo, no flow control.
     */
    public Tty(File device, int baudRate, int dataBits, int parity, int stopBits) throws IOException {
        file = new RandomAccessFile(device, "rw");
        try {
            configure(device, baudRate, dataBits, parity, stopBits);
        } catch (IOException e) {
            file.close();
            throw e;
        }
        in = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
    }

    private static void configure(File device, int baudRate, int dataBits, int parity, int stopBits)
            throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("stty");
        cmd.add("-F");
        cmd.add(device.getPath());
        cmd.add(String.valueOf(baudRate));
        cmd.add("cs" + dataBits);
        cmd.add(parity == 'N' || parity == 'n' ? "-parenb" : "parenb");
        if (parity == 'O' || parity == 'o') {
            cmd.add("parodd");
        } else if (parity == 'E' || parity == 'e') {
            cmd.add("-parodd");
        }
        cmd.add(stopBits == 2 ? "cstopb" : "-cstopb");
        cmd.add("raw");
        cmd.add("-echo");
        cmd.add("-crtscts");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("LC_ALL", "C");
        Process p = pb.start();
        try {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("stty did not finish");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        String said = new String(p.getInputStream().readAllBytes()).trim();
        // Like tcsetattr, settings the device keeps to itself (a pseudo-terminal has no parity)
        // are no failure; a device that takes none is.
        if (p.exitValue() != 0 && !said.contains("unable to perform all requested operations")) {
            throw new IOException("cannot set the line of " + device + ": " + said);
        }
    }

    public FileInputStream getInputStream() {
        return in;
    }

    public FileOutputStream getOutputStream() {
        return out;
    }

    public FileDescriptor getFD() throws IOException {
        return file.getFD();
    }

    public void close() throws IOException {
        file.close();
    }
}
