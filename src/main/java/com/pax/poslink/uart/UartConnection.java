/*
 * Picks one serial port implementation for the connection interface and keeps the port name and
 * baud string until open. open chooses the driver by which external class loaders exist and passes
 * both strings to it. syncRead, syncWrite and reset then delegate to that instance, so open must
 * run first.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;

public class UartConnection implements INormalConnection {
	private String portName = "";
	private String baudRate = "";
	private ASerialPort serialPort = null;

	public UartConnection(String portName, String baudRate) {
		this.portName = portName;
		this.baudRate = baudRate;
	}

	@Override
	public int open() {
		// With exactly one Casio loader present, its driver is used. With neither,
		// WindowsSerialPort is used if os.name starts with "win" in any case, and -10 is returned
		// otherwise. With both, -9 is returned and no port is created.
		if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null
				&& ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
			this.serialPort = new CasioVr100SerialPort();
		} else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null
				&& ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
			this.serialPort = new CasioVr7000SerialPort();
		} else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null
				&& ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
			String platformNowUsed = System.getProperty("os.name");
			if (platformNowUsed.toLowerCase().startsWith("win"))  {
				this.serialPort = new WindowsSerialPort();
			}
			else {
				return -10;
			}
		} else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null
				&& ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
			return -9;
		}

		// Open the COM port with the given baud rate.
		return this.serialPort.open(portName, baudRate);
	}

	@Override
	public int syncRead(byte[] recv, int length, int timeout) {
		return readWithTimeout(recv, length, timeout);
	}

	/**
	 * Calls readData repeatedly until n bytes arrive or timeout milliseconds have passed since the
	 * call began; a zero-byte read simply polls again. Each call asks only for the bytes still
	 * missing. Example: n 10 with reads of 4 and 6 returns 10, while a timeout after 4 returns 4.
	 * A negative read returns -1 and drops what was gathered.
	 */
	private int readWithTimeout(byte[] buf, int n, int timeout) {
		int readLen = 0, nleft = n;
		byte[] tmp;

		long start = System.currentTimeMillis();
		tmp = new byte[1024];
		while (System.currentTimeMillis() - start < timeout && nleft > 0) {
			int l = this.serialPort.readData(tmp, nleft);
			if (l > 0) {
				System.arraycopy(tmp, 0, buf, readLen, l);
				readLen += l;
				nleft -= l;
			} else if (l < 0) {
				readLen = -1;
				break;
			}
		}
		return readLen;
	}

	/**
	 * The timeout argument is not used; the result is writeData's 0 or negative code.
	 */
	@Override
	public int syncWrite(String dataIn, int timeout) {
		return this.serialPort.writeData(dataIn);
	}

	@Override
	public void reset() {
		this.serialPort.reset();
	}

	@Override
	public void close() {
		// Null before open, or when open chose no driver, so close may be called then without
		// effect.
		if (this.serialPort != null) {
			this.serialPort.close();
		}
	}

}
