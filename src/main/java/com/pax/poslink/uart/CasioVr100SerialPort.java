/*
 * Drives a serial port through a device library loaded at run time, reaching every class, constant
 * and method by reflection. The constructor loads the SerialCom and DeviceCommon classes from the
 * loader that ExternalClass provides. open must succeed before writeData, readData or reset,
 * because they all call into the mSerialPort instance it creates. open turns a COM name and baud
 * string into library constants, then opens and connects the port. readData returns device bytes
 * in pieces of at most maxLen and keeps any surplus in m_uart_buffer, with its count in
 * m_uart_bufferLen, for the next call; reset and close clear that count.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class CasioVr100SerialPort extends ASerialPort {
	public CasioVr100SerialPort() {
		try {
			// A failure to load either class is only logged, and the object is still constructed.
			ClassLoader cl = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
			SerialCom = cl.loadClass("jp.co.casio.caios.framework.device.SerialCom");
			DeviceCommon = cl.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}

	/**
	 * Returns 0 on success and -1 for a port name other than COM1 to COM6. Names must be all upper
	 * or all lower case, so "Com1" gives -1. It returns -2 when the library open reports a
	 * negative status, -3 when connectCom returns false, and -4 for any exception, including a
	 * baud string that Integer.parseInt rejects. Every failure path nulls mSerialPort and
	 * m_uart_buffer, so a later close does nothing.
	 */
	@Override
	public int open(String portName, String baudRate) {
		Field SERIAL_TYPE_COM;

		int intType = 0;
		int intBaudRate = 0;

		try {
			// Preset to the 9600 constant; each branch of the switch below assigns it again.
			intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
			mSerialPort = SerialCom.newInstance();
			// Holds bytes read from the device beyond what a readData caller asked for; its 1024
			// bytes match the size of one device read in readData.
			m_uart_buffer = new byte[1024];

			// Judge the port number
			if (portName.compareTo("COM1") == 0 || portName.compareTo("com1") == 0) {
				// COM1
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM1");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else if (portName.compareTo("COM2") == 0 || portName.compareTo("com2") == 0) {
				// COM2
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM2");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else if (portName.compareTo("COM3") == 0 || portName.compareTo("com3") == 0) {
				// COM3
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM3");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else if (portName.compareTo("COM4") == 0 || portName.compareTo("com4") == 0) {
				// COM4
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM4");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else if (portName.compareTo("COM5") == 0 || portName.compareTo("com5") == 0) {
				// COM5
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM5");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else if (portName.compareTo("COM6") == 0 || portName.compareTo("com6") == 0) {
				// COM6
				SERIAL_TYPE_COM = SerialCom.getField("SERIAL_TYPE_COM6");
				intType = SERIAL_TYPE_COM.getInt(SerialCom);
			} else {
				// Default : Invalid port name
				mSerialPort = null;
				m_uart_buffer = null;
				return -1;
			}

			// Get baud rate
			switch (Integer.parseInt(baudRate)) {
                case 1200:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
                    break;
                case 2400:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
                    break;
                case 4800:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
                    break;
                case 14400:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
                    break;
                case 19200:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
                    break;
                case 38400:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
                    break;
                case 115200:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
                    break;
                case 9600:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
                // Any other number, for example 57600, falls back to the 9600 constant instead of
                // failing.
                default:
                    intBaudRate = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
            }


			// Open serial port
			method = SerialCom.getDeclaredMethod("open", new Class[] { int.class,
				int.class, String.class });
			// The port is opened in the common device mode on the local host, using constants read
			// from DeviceCommon; only a negative status counts as failure.
			int status = (Integer) method.invoke(mSerialPort, intType,
					DeviceCommon.getField("DEVICE_MODE_COMMON")
							.getInt(DeviceCommon),
					(String) DeviceCommon.getField("DEVICE_HOST_LOCALHOST")
							.get(DeviceCommon));
			if (status < 0) {
				mSerialPort = null;
				m_uart_buffer = null;
				return -2;
			}

			// Connect serial port
			method = SerialCom.getDeclaredMethod("connectCom", new Class[] { int.class, int.class,
				int.class, int.class, int.class });
			// Line settings are 8 data bits, no parity, 1 stop bit and no flow control. A false
			// result closes the port and returns -3.
			boolean isConnect = (Boolean) method.invoke(mSerialPort, intBaudRate,
					SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
					SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom),
					SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
					SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom));
			if (!isConnect) {
				method = SerialCom.getDeclaredMethod("close", new Class[] {});
				method.invoke(mSerialPort);
				mSerialPort = null;
				m_uart_buffer = null;
				return -3;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
			mSerialPort = null;
			m_uart_buffer = null;
			return -4;
		}
		return 0;
	}

	/**
	 * Does nothing unless open succeeded. disconnectCom runs before close, which undoes open's
	 * order of open then connectCom. An exception from either call is logged and leaves
	 * mSerialPort and the buffer fields as they were.
	 */
	@Override
	public void close() {
		try {
			if (mSerialPort != null) {
				// Close connection
				method = SerialCom.getDeclaredMethod("disconnectCom", new Class[] {});
				method.invoke(mSerialPort);

				// Close serial port
				method = SerialCom.getDeclaredMethod("close", new Class[] {});
				method.invoke(mSerialPort);

				mSerialPort = null;
				m_uart_buffer = null;
				m_uart_bufferLen = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
	}

	/**
	 * Returns 0 only when getEndStatus reports 0 after the write; a non-zero status or any
	 * exception gives -1. The value the library's writeData returns is not checked.
	 */
	@Override
	public int writeData(String dataIn) {
		boolean success;
		int ret = -1;
		// Encoded as ISO-8859-1, one byte a character, as the receive side reads.
		byte[] buf = dataIn.getBytes(StandardCharsets.ISO_8859_1);

		try {
			// Write data
			method = SerialCom.getDeclaredMethod("writeData", new Class[] { byte[].class, int.class });
			method.invoke(mSerialPort, buf, buf.length);

			// Query status of writing data
			method = SerialCom.getDeclaredMethod("getEndStatus", new Class[] {});
			int result = (Integer) method.invoke(mSerialPort);
			if (result == 0) {
				success = true;
			} else {
				success = false;
			}

			if (success) {
				ret = 0;
			}
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		return ret;
	}

	/**
	 * Fills dataout with at most maxLen bytes. It first uses any surplus kept from the previous
	 * call, then, if room remains, does one device read into a 1024-byte array. Example: with
	 * nothing kept, maxLen 100 and a device read of 300, it copies 100 bytes to dataout, keeps 200
	 * in m_uart_buffer and returns 100. The next call with maxLen 100 returns kept bytes without
	 * reading the device. A failed or negative device read gives -1.
	 */
	@Override
	public int readData(byte[] dataout, int maxLen) {
		int ret = -1;
		int readLen = 0;
		int copyLen = 0;
		byte[] tmp = new byte[1024];

		if (m_uart_bufferLen > 0) {
			// There has extra data in buffer
			copyLen = m_uart_bufferLen > maxLen ? maxLen : m_uart_bufferLen;

			System.arraycopy(m_uart_buffer, 0, dataout, readLen, copyLen);
			readLen += copyLen;

			// Shifts the kept bytes after copyLen to the front of m_uart_buffer through tmp.
			// Example: with 10 kept and maxLen 4, bytes 4 to 9 move to positions 0 to 5 and
			// m_uart_bufferLen becomes 6.
			System.arraycopy(m_uart_buffer, copyLen, tmp, 0, m_uart_bufferLen - copyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmp, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= copyLen;
		}

		// When the kept bytes alone fill the request, the device is not read.
		if (readLen == maxLen) {
			return readLen;
		}

		// tmp was used for the shift above, so it is zeroed before the device read fills it.
		Arrays.fill(tmp, 0, tmp.length, (byte) 0);

		try {
			// Read data
			method = SerialCom.getDeclaredMethod("readData", new Class[] { byte[].class });
			ret = (Integer) method.invoke(mSerialPort, new Object[] { tmp });
		} catch (Exception e) {
			Log.exceptionLog(e);
		}

		if (ret < 0) {
			return -1;
		}

		// Data format accepted, Copy all data into dataout
		if (ret + readLen <= maxLen) {
			System.arraycopy(tmp, 0, dataout, readLen, ret);
			readLen += ret;
		} else {
			// This branch is reached only after every kept byte has been used, so m_uart_buffer
			// can be overwritten with the ret - (maxLen - readLen) bytes that do not fit.
			System.arraycopy(tmp, 0, dataout, readLen, maxLen - readLen);

			m_uart_bufferLen = ret - (maxLen - readLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmp, maxLen - readLen, m_uart_buffer, 0, m_uart_bufferLen);
			readLen = maxLen;
		}

		return readLen;
	}

	@Override
	public void reset() {
		// One read into a 5 KB buffer discards pending device data, and the leftover bytes kept for
		// readData are dropped. The getEndStatus result is not checked.
		byte[] buf = new byte[1024 * 5];

		try {
			// Read and discard pending data
			method = SerialCom.getDeclaredMethod("readData", new Class[] { byte[].class });
			method.invoke(mSerialPort, new Object[] { buf });

			// The end of reading data
			method = SerialCom.getDeclaredMethod("getEndStatus",
					new Class[] {});
			method.invoke(mSerialPort);
		} catch (Exception e) {
			Log.exceptionLog(e);
		}
		// Cleared outside the try, so even after a failed read, readData returns no bytes received
		// before the reset.
		m_uart_bufferLen = 0;
	}
}
