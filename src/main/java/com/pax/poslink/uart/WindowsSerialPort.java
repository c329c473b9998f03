package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class is for Windows Serial port
 */
class WindowsSerialPort extends ASerialPort {
	/**
	 * gnu.io port; this class uses it instead of the inherited mSerialPort.
	 */
	private SerialPort serialPort;

	/**
	 * Open serial port
	 * @param portName Serial Port name
	 * @param baudRate baud rate
	 * @return 0 success
	 * @return other fail.
	 */
	@Override
	public int open(String portName, String baudRate) {
		// Holds bytes read past a caller's maxLen; the next readData returns them first.
		m_uart_buffer = new byte[1024];
		int ret;
		// Return codes: 0 ok, -1 non-numeric baud rate, -2 parameters rejected, -3 not a serial
		// port, -4 no such port, -5 port in use.
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
			// Waits up to 2000 ms for another owner to release the port.
			CommPort port = portId.open(portName, 2000);
			if (port instanceof SerialPort) {
				this.serialPort = (SerialPort)port;
				try {
					// 数据位为8，停止位为1，无奇偶校验
					this.serialPort.setSerialPortParams(Integer.parseInt(baudRate), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					ret = 0;
				} catch (NumberFormatException e) {
					port.close();
					Log.exceptionLog(e);
					ret = -1;
				} catch (UnsupportedCommOperationException e) {
					port.close();
					Log.exceptionLog(e);
					ret = -2;
				}
			} else {
				port.close();
				ret = -3;
			}
		} catch (NoSuchPortException e) {
			Log.exceptionLog(e);
			ret = -4;
		} catch (PortInUseException e) {
			Log.exceptionLog(e);
			ret = -5;
		}

		return ret;
	}

	/**
	 * Close serial port
	 */
	@Override
	public void close() {
		if (this.serialPort != null) {
			// Events are switched off and the listener removed before the port is closed.
			this.serialPort.notifyOnDataAvailable(false);
			this.serialPort.removeEventListener();
			this.serialPort.close();
			this.serialPort = null;
			this.m_uart_buffer = null;
			m_uart_bufferLen = 0;
		}
	}

	/**
	 * Write data to serial port
	 * @param dataIn  data to write
	 * @return 0 on success, -1 on failure
	 */
	@Override
	public int writeData(String dataIn) {
		OutputStream os = null;

		try {
			os = this.serialPort.getOutputStream();
			// Sent as ISO-8859-1, one byte a character, as the receive side reads.
			os.write(dataIn.getBytes("iso-8859-1"));
		} catch (IOException e) {
			Log.exceptionLog(e);
			this.serialPort.close();
			return -1;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Log.exceptionLog(e);
				this.serialPort.close();
			}
		}
		return 0;
	}

	/**
	 * Read serial port data
	 * @param dataout  Out variable to save read data
	 * @param maxLen  maxlen to read
	 * @return Real read length
	 */
	@Override
	public int readData(byte[] dataout, int maxLen) {
		// Returns leftover bytes first, then drains whatever available() reports without waiting.
		// Any excess beyond maxLen is kept in m_uart_buffer. For example, maxLen 10, 4 buffered, 9
		// arriving: returns 10, keeps 3.
		int readLen = 0;
		int copyLen = 0;
		InputStream is = null;
		byte[] tmp = new byte[Math.max(1024, m_uart_bufferLen)];
		byte[] recvData = new byte[1024 * 5];

		if (m_uart_bufferLen > 0) {
			// There has extra data in buffer
			copyLen = m_uart_bufferLen > maxLen ? maxLen : m_uart_bufferLen;

			System.arraycopy(m_uart_buffer, 0, dataout, readLen, copyLen);
			readLen += copyLen;

			// Moves the unreturned bytes to the front of m_uart_buffer.
			System.arraycopy(m_uart_buffer, copyLen, tmp, 0, m_uart_bufferLen - copyLen);
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(tmp, 0, m_uart_buffer, 0, m_uart_bufferLen);
			m_uart_bufferLen -= copyLen;
		}

		if (readLen == maxLen) {
			return readLen;
		}

		int bytesRead = 0, n = 0;
		Arrays.fill(tmp, 0, tmp.length, (byte) 0);
		try {
			is = this.serialPort.getInputStream();
			n = is.available();
			// Stops once available() reports 0, so returns 0 instead of blocking when nothing has
			// arrived.
			while (n != 0) {
				byte[] buf = new byte[n];
				if (is.read(buf) > 0) {
					if (bytesRead + n > recvData.length) {
						recvData = Arrays.copyOf(recvData, bytesRead + n);
					}
					System.arraycopy(buf, 0, recvData, bytesRead, n);
					bytesRead += n;
				}
				n = is.available();
			}
		} catch (IOException e) {
			this.serialPort.close();
			Log.exceptionLog(e);
			return -1;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.exceptionLog(e);
				this.serialPort.close();
			}
		}
		if (n < 0) {
			return -1;
		}

		//Data format accepted, Copy all data into dataout
		if (bytesRead + readLen <= maxLen) {
			System.arraycopy(recvData, 0, dataout, readLen, bytesRead);
			readLen += bytesRead;
		} else {
			// Copies up to maxLen; the remaining bytesRead - copyLen bytes are saved.
			copyLen = maxLen - readLen > dataout.length ? dataout.length : maxLen - readLen;
			System.arraycopy(recvData, 0, dataout, readLen, copyLen);
			readLen = maxLen;

			m_uart_bufferLen = bytesRead - copyLen;
			if (m_uart_bufferLen > m_uart_buffer.length) {
				m_uart_buffer = new byte[m_uart_bufferLen];
			}
			Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
			System.arraycopy(recvData, copyLen, m_uart_buffer, 0, m_uart_bufferLen);
		}

		return readLen;
	}

	/**
	 * Reset serial port, clear cache data
	 */
	@Override
	public void reset() {
		// Discards everything the port has buffered by reading until available() is 0, and the
		// leftover bytes kept for readData. An I/O error is logged, closes the port and ends the loop.
		InputStream is = null;
		byte[] tmp = new byte[1024 * 5];
		int n = 0;

		try {
			is = this.serialPort.getInputStream();
		} catch (IOException e) {
			this.serialPort.close();
			Log.exceptionLog(e);
		}

		if (is != null) {
			try {
				n = is.available();
			} catch (IOException e) {
				this.serialPort.close();
				Log.exceptionLog(e);
			}
		}

		while (n != 0) {
			if (is != null) {
				try {
					is.read(tmp);
				} catch (IOException e) {
					this.serialPort.close();
					Log.exceptionLog(e);
					break;
				}
			}
			if (is != null) {
				try {
					n = is.available();
				} catch (IOException e) {
					this.serialPort.close();
					Log.exceptionLog(e);
					break;
				}
			}
		}
		m_uart_bufferLen = 0;
	}
}
