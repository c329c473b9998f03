package com.pax.poslink;

import android.os.Build;

/**
 * Holds connection settings as text. Each validating setter returns false and keeps the previous
 * value when the input is rejected. The public fields are separate from the private values the
 * getters and setters use.
 */
public class CommSetting {
    public static final String UART = "UART";
    public static final String TCP = "TCP";
    public static final String SSL = "SSL";
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String BT = "BLUETOOTH";
    public static final String USB = "USB";
    public static final String AIDL = "AIDL";
    public static final String HOST_FULL_INTEGRATION = "FullIntegration";
    public static final String HOST_NATIVE_BRIDGE_COMM = "BridgeComm";
    public static final String HOST_NATIVE_RAPID_CONNECT = "RapidConnect";
    public static final String HOST_TRANS_IT = "TransIT";
    public static final String HOST_VANTIV = "Vantiv";
    /**
     * Lists the type names this class knows. setType does not check against this array, and the
     * array itself can be changed.
     */
    public static String[] commTypeList = new String[]{UART, TCP, SSL, HTTP, HTTPS, BT, USB, AIDL};

    /**
     * Only these exact strings pass setBaudRate. The match is on text, so "09600" or " 9600" is
     * rejected.
     */
    private static final String[] baudRates = {
            "1200",
            "2400",
            "4800",
            "9600",
            "14400",
            "19200",
            "38400",
            "115200"
    };

    public String CommType;
    public String DestIP;
    public String DestPort;
    public String MacAddr;
    public String SerialPort;
    public String TimeOut;

    /**
     * Matches on exact text. szBaud must not be null.
     */
    private static boolean isValidBaudRate(String szBaud) {
        boolean bResult = false;
        for (String baud : baudRates) {
            if (szBaud.equals(baud)) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

    /**
     * Does nothing.
     *
     * @return always 0
     */
    public int SaveCommSettingFile() {
        return 0;
    }

    private String host = "";
    private String type = "";
    private String timeOut = "";
    private String serialPort = "";
    private String baudRate = "";
    private String destIP = "";
    private String destPort = "";
    private String macAddr = "";
    private boolean enableProxy;

    /**
     * The proxy is on by default only when the Android model name contains "E500". On every other
     * model it starts off.
     */
    public CommSetting() {
        if(Build.MODEL.contains("E500")){
            enableProxy = true; // by default use proxy server on E500
        }
    }

    /**
     * absoluteDir is not used. This behaves like the no-argument constructor.
     */
    public CommSetting(String absoluteDir) {
        this();
    }

    /**
     * Set the communication type of a transaction.
     *
     * @param strType the communication type: "UART", "TCP", "SSL", "HTTP", "HTTPS", "BLUETOOTH"
     * @return true for success, otherwise false
     */
    public boolean setType(String strType) {
        // Any non-empty string is stored, including names outside commTypeList. A null strType
        // throws NullPointerException.
        boolean bResult = false;

        if (!strType.isEmpty()) {
            this.type = strType;
            bResult = true;
        }

        return bResult;
    }

    /**
     * Get the communication type of the transaction.
     *
     * @return the communication type: "UART", "TCP", "SSL", "HTTP", "HTTPS", "BLUETOOTH"
     */
    public String getType() {
        return this.type;
    }

    /**
     * Set the time out of a transaction.
     *
     * @param strTimeOut the time out, -1 or greater
     * @return true for success, otherwise false
     */
    public boolean setTimeOut(String strTimeOut) {
        boolean bResult = false;

        try {
            // The text is stored as given once it parses. For example "-1" and "30000" are kept,
            // while "-2" and "abc" are rejected. Parse failures are written to the log.
            int timeOut = Integer.parseInt(strTimeOut);
            if (timeOut < -1)
                return bResult;

            this.timeOut = strTimeOut;
            bResult = true;
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
        }
        return bResult;
    }

    /**
     * Get the time out of a transaction.
     *
     * @return the time out
     */
    public String getTimeOut() {
        return this.timeOut;
    }

    /**
     * Set the serial port of a transaction.
     *
     * @param strPort the serial port, for UART only, should start with "COM"
     * @return true for success, otherwise false
     */
    public boolean setSerialPort(String strPort) {
        boolean bResult = false;

        // Only a lower-case "com" or upper-case "COM" prefix is accepted, so "Com1" is rejected.
        if (!strPort.isEmpty() && (strPort.startsWith("com") || strPort.startsWith("COM"))) {
            this.serialPort = strPort;
            bResult = true;
        }

        return bResult;
    }

    /**
     * Get the serial port of a transaction.
     *
     * @return the serial port, for UART only, should start with "COM"
     */
    public String getSerialPort() {
        return this.serialPort;
    }

    /**
     * Set the baud rate of a transaction.
     *
     * @param strBaudRate the baud rate of UART port
     * @return true for success, otherwise false
     */
    public boolean setBaudRate(String strBaudRate) {
        boolean bResult = false;

        if (!strBaudRate.isEmpty()) {
            if (isValidBaudRate(strBaudRate)) {
                this.baudRate = strBaudRate;
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Get the baud rate of a transaction.
     *
     * @return the baud rate setting
     */
    public String getBaudRate() {
        return this.baudRate;
    }

    /**
     * Set the IP address of a transaction.
     *
     * @param strIP the destination device IP address
     * @return true for success, otherwise false
     */
    public boolean setDestIP(String strIP) {
        boolean bResult = false;

        //The address is not verified; an empty string is accepted.
        this.destIP = strIP;
        bResult = true;
        return bResult;
    }

    /**
     * Get the destination device IP address of a transaction.
     *
     * @return the destination device IP address
     */
    public String getDestIP() {
        return this.destIP;
    }

    /**
     * Set the destination device port of a transaction.
     *
     * @param strPort the destination device port, 1 ~ 65565
     * @return true for success, otherwise false
     */
    public boolean setDestPort(String strPort) {
        boolean bResult = false;

        if (!strPort.isEmpty()) {
            try {
                // The value is stored as the original text when it parses to a number from 1 to
                // 65565. "0" is rejected and "8080" is kept.
                int port = Integer.parseInt(strPort);
                if (port < 1 || port > 65565)
                    return bResult;

                this.destPort = strPort;
                bResult = true;
            } catch (NumberFormatException e) {
                Log.exceptionLog(e);
            }
        }

        return bResult;
    }

    /**
     * Get the destination device port of a transaction.
     *
     * @return the destination device port
     */
    public String getDestPort() {
        return this.destPort;
    }

    /**
     * Set the destination device MAC address of a transaction.
     *
     * @param strMacAddr the destination device MAC address
     * @return true for success, otherwise false
     */
    public boolean setMacAddr(String strMacAddr) {
        boolean bResult = false;

        if (!strMacAddr.isEmpty() || strMacAddr.matches("([0-9a-fA-F]{2}:){3}([0-9a-fA-F]{2})")) {
            this.macAddr = strMacAddr;
            bResult = true;
        }

        return bResult;
    }

    /**
     * Get the destination device MAC address of a transaction.
     *
     * @return the MAC address.
     */
    public String getMacAddr() {
        return this.macAddr;
    }

    /**
     * Get the host of a transaction.
     *
     * @return transaction host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Set the host of a transaction.
     *
     * @param aidlHost the host to be set
     */
    public void setHost(String aidlHost) {
        // This value is not validated, so null or empty text is stored as given.
        this.host = aidlHost;
    }

    /**
     * set whether enable proxy
     *
     * @param enableProxy enable or disable proxy
     */
    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    /**
     * check whether proxy is enabled
     *
     * @return true for enable,false for disable
     */
    public boolean isEnableProxy() {
        return enableProxy;
    }
}
