/*
 * Chooses a transaction process and its connection from a comm type string. UART gives a cable
 * process over a serial port. TCP and SSL give an acknowledging process, and HTTP and HTTPS give
 * an HTTP process, all built from the setting's IP, port and timeout.
 */
package com.pax.poslink;

import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.uart.UartConnection;

public class ProcessFactoryDefault {

	public ProcessFactoryDefault(){}

	public ProcessBase create(String type, CommSetting commsetting) {
		ProcessBase process = null;
		// The match is exact and case-sensitive, and type must not be null.
		if (type.equals("UART")) {
            INormalConnection connection = new UartConnection(commsetting.getSerialPort(), commsetting.getBaudRate());
			process = new ProcessWithCable(connection);
		} else {
			String ip = commsetting.getDestIP();
			// A port that is not a number throws NumberFormatException out of create, and this
			// happens before the type is checked.
			int port = Integer.parseInt(commsetting.getDestPort());
			String timeOutStr = commsetting.getTimeOut();
			// If the timeout text is missing or not a number, the timeout stays at 120000.
			int timeOut = 120000;
			try{
				timeOut = Integer.parseInt(timeOutStr);
			}catch (NumberFormatException es){
				//ignore
			}

			if (type.equals("TCP")) {
				process = new AckTransProcess (new TcpConnection(ip,port, timeOut));
			} else if (type.equals("SSL")) {
				process = new AckTransProcess(new SSLConnection(ip, port, timeOut));
			} else if (type.equals("HTTP")) {
				process = new HttpTransProcess(new HttpConnection(ip, port, timeOut));
			} else if (type.equals("HTTPS")) {
				process = new HttpTransProcess(new HttpsConnection(ip, port, timeOut));
			}
		}
		// Any type other than the five matched strings returns null, for example "USB" or "tcp".
		return process;
	}
}
