/*
 * Defines the contract both connection types follow: connect returns CONNECTTED (0) or a negative
 * error code, after which send, receive, ready and close act on the open link.
 */
package com.pax.poslink.network;

public abstract class IConnection{
	public final static int CONNECTTED		= 0;
	public final static int CONNECT_ERROR 	= -1;
	public final static int TIME_OUT 		= -2;
	public final static int IP_FORMAT_ERROR = -3;


	public abstract int connect();

	public abstract void reset();

	public abstract void send(String buf);

	/**
	 * The base version reads nothing and returns 0; the shown subclasses call it and then do their
	 * own read.
	 */
	public int receive(byte[] buffer, int offset, int length){
		return 0;
	}

	public abstract boolean ready();

	public abstract void close();

}
