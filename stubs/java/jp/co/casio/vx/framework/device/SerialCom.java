// Stand-in for the Casio VR7000 serial driver class jp.co.casio.vx.framework.device.SerialCom
// (a device library loaded by reflection through ExternalClass). Only the members the POS calls;
// the work is in com.pax.stub.serial.CasioSerialBase.
package jp.co.casio.vx.framework.device;

import com.pax.stub.serial.CasioSerialBase;

public class SerialCom extends CasioSerialBase {
    public SerialCom() {
    }

    /**
     * Returns 0, or a negative status when the port's device is absent.
     */
    public int open(int type, int mode, String host) {
        return openPort(type, host);
    }

    public int connectCom(int baudRate, int bitLen, int parity, int stop, int flow) {
        return connectPort(baudRate, bitLen, parity, stop, flow) ? 0 : -1;
    }

    public void disconnectCom() {
        disconnectPort();
    }

    public void close() {
        closePort();
    }

    public int writeData(byte[] data, int len) {
        return write(data, len);
    }

    /**
     * Reads what has arrived without waiting: the count, 0 when nothing, -1 on error.
     */
    public int readData(byte[] buf) {
        return read(buf);
    }

    /**
     * 0 when the last write or read worked, -1 when it failed.
     */
    public int getEndStatus() {
        return endStatus();
    }
}
