/*
 * Carries the outcome of one transaction as a code plus message text. It also defines the message
 * strings used to fill Msg. A new instance starts as OK with an empty message.
 */
package com.pax.poslink;

public class ProcessTransResult {
	/**
	 * The message text does not always match the constant name; for example, PROXY_IS_RUNNING
	 * reads as a busy notice.
	 */
	public static final String UNKNOWN_COMM_TYPE = "UNKNOWN COMM TYPE";
	public static final String CONNECT_ERROR = "CONNECT ERROR";
	public static final String SSL_CONNECT_ERROR = "SSL CONNECT ERROR";
	public static final String USB_CONNECT_ERROR = "USB CONNECT ERROR";
	
	public static final String SSL_HANDSHAKE_ERROR = "SSL HANDSHAKE ERROR";
	public static final String SESSION_END = "SESSION END";
	public static final String SEND_CANCEL_CMD_ERROR = "SEND CANCEL CMD ERROR";
	public static final String SEND_DATA_ERROR = "SEND DATA ERROR";
	/**
	 * Ends with "RET = " so that a return value can be appended to it.
	 */
	public static final String SEND_DATA_ERROR_RET = "SEND DATA ERROR, RET = ";
	public static final String BAD_REQEUST = "BAD REQEUST";
	public static final String PROXY_IS_RUNNING = "POS BUSYING, PLEASE WAIT";
	public static final String REQUESTNOTSET_ERROR = "REQUESTNOTSET ERROR";
	public static final String SOCKET_RECV_MSG_TIMEOUT = "SOCKET RECV MSG TIMEOUT";
    public static final String SOCKET_RECV_EOT_ERROR = "SOCKET RECV EOT ERROR";
	@Deprecated
    public static final String UART_RECV_EOT_ERROR = "UART RECV EOT ERROR";
    public static final String INVALID_PROCESS_TYPE = "INVALID PROCESS TYPE";

    /**
     * The trailing space lets detail text be appended directly after it.
     */
    public static final String PACK_ERROR = "PACK ERROR ";
	@Deprecated
    public static final String OPEN_SERIAL_PORT_FAILED = "OPEN SERIAL PORT FAILED";
	public static final String RECV_DATA_ERROR = "RECV DATA ERROR";
	public static final String UNPACK_DATA_LEN_3 = "UNPACK DATA LEN <3";
	public static final String UNPACK_ERROR = "UNPACK ERROR";
	public static final String LRC_VERIFY_ERROR = "LRC VERIFY ERROR";

	public static final String NO_COMM_SETTING = "NO COMM SETTING";
	public static final String IP_FORMAT_ERROR = "IP FORMAT ERROR";
    public static final String RECV_ACK_ERROR = "RECV ACK ERROR";
	public static final String RECV_EOT_ERROR = "RECV EOT ERROR";
    public static final String INVALID_REQUEST = "INVALID REQUEST";
	public static final String TIME_OUT = "TIME OUT";

	public static final String READ_ERROR = "READ ERROR";

    /**
     * Also ends in a space, so it can serve as a prefix in front of another message.
     */
    public static final String PROXY = "PROXY ";
    public static final String SUCC = "SUCC";
	public static final String UNKNOWN_ERROR = "Unknown error";

	public static final String MACHINE_NOT_SUPPORT_UART = "Machine not support UART";
	public static final String LOADED_MULTIPLE_EXTERNAL_UART_JAR = "Loaded Multiple External UART Jar";

	/**
	 * Public mutable fields that callers read and write directly; ProcessBase.isTimeout overwrites
	 * both when the deadline passes.
	 */
	public ProcessTransResultCode Code = ProcessTransResultCode.OK;
	public String Msg = "";

	public ProcessTransResult() {
	}

	public ProcessTransResult(ProcessTransResultCode code, String msg) {
		Code = code;
		Msg = msg;
	}

	/**
	 * Three outcomes only: OK for success, TimeOut when the tick deadline is passed, and ERROR for
	 * any other failure, with Msg holding the detail.
	 */
	public enum ProcessTransResultCode {
		OK,
		TimeOut,
		ERROR
	}
}
