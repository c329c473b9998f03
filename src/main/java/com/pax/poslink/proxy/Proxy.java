package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {
    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> commandHandlers;

    public static final String CMD_P00_REQUEST_CONNECT = "P00";
    public static final String CMD_P01_RESPONSE_CONNECT = "P01";
    public static final String CMD_P02_REQUEST_SEND = "P02";
    public static final String CMD_P03_RESPONSE_SEND = "P03";
    public static final String CMD_P04_REQUEST_RECV = "P04";
    public static final String CMD_P05_RESPONSE_RECV = "P05";
    public static final String CMD_P06_REQUEST_DISCONECT = "P06";
    public static final String CMD_P07_RESPONSE_DISCONECT = "P07";
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";
    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";


    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> commandHandlerList) {
        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.commandHandlers = commandHandlerList;
    }

    public String proxyProcess(String msg) {
        try {
            // 1. Parse the first message from POS
            RespondsMsg respondsMsg;
            try {
                String[] arr = msg.split("\u001c");
                String msgType = arr[0];
                String url = arr[2];
                int urlPort = Integer.parseInt(arr[3]);
                respondsMsg = new RespondsMsg(msgType, "", 0, 5000, url, urlPort);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
                return HOST_CONNECT_ERROR;
            }

            if (posConnection.open() < 0) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");

                return POS_CONNECT_ERROR;
            }

            String nextSendMsg = "";

            // 2. handle the first message from POS.
            for (CommandHandler commandHandler : commandHandlers) {
                if (commandHandler.shouldHandleTheCommand(respondsMsg.cmd)) {
                    if (commandHandler instanceof CommandP00Handler) {
                        HandleResult handleResult = ((CommandP00Handler) commandHandler).handleFirstP00(msg, respondsMsg, posConnection, hostConnection);
                        if (handleResult.action == 1) {
                            return handleResult.msg;
                        } else if (handleResult.action == 2) {
                            nextSendMsg = handleResult.msg;
                        }
                        break;
                    }
                }
            }

            // 3. loop:
            while (true) {
                // 3.1 exchange data
                StringBuffer responseMsg = new StringBuffer();

                if (isError(posConnection.exchange(nextSendMsg, responseMsg))) {
                    return POS_CONNECT_ERROR;
                }

                // 3.2 handle response message from POS
                RespondsMsg respondsMsgFromPos = unpack(responseMsg.toString());
                String strRecvPOS = responseMsg.toString();

                for (CommandHandler commandHandler : commandHandlers) {
                    if (commandHandler.shouldHandleTheCommand(respondsMsgFromPos.cmd)) {
                        HandleResult handleResult = commandHandler.handle(strRecvPOS, respondsMsgFromPos, posConnection, hostConnection);
                        if (handleResult.action == 1) {
                            return handleResult.msg;
                        } else if (handleResult.action == 2) {
                            nextSendMsg = handleResult.msg;
                        }
                        break;
                    }
                }
            }
        } finally {
            for (CommandHandler commandHandler : commandHandlers) {
                if (commandHandler instanceof CommandP04Handler) {
                    ((CommandP04Handler) commandHandler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    }

    public static boolean isError(int ret) {
        return ret < 0;
    }

    public static RespondsMsg unpack(String buf) {
        int expectLen = 0;
        String hostRequestMessage = "";
        int timeout = 5000;
        String url = "";
        int urlPort = 0;
        String[] arr = buf.split("\u001c");
        if (buf.charAt(buf.length() - 1) == '\u001c') {
            arr[arr.length - 1] += "\u001c";
        }

        String cmdResponse = arr[1];
        if (cmdResponse.equals(CMD_P00_REQUEST_CONNECT)) {
            url = arr[3];
            urlPort = Integer.parseInt(arr[4]);
        } else if (cmdResponse.equals(CMD_P02_REQUEST_SEND)) {
            hostRequestMessage = arr[3].substring(0, arr[3].length() - 2);
        } else if (cmdResponse.equals(CMD_P04_REQUEST_RECV)) {
            expectLen = Integer.parseInt(arr[3]);
            timeout = Integer.parseInt(arr[4].substring(0, arr[4].length() - 2));
        }

        return new RespondsMsg(cmdResponse, hostRequestMessage, expectLen, timeout, url, urlPort);
    }

    public static String packRequest(String cmdRequest, String resultCode, String resultTxt, String message) {

        StringBuilder data = new StringBuilder(cmdRequest);
        data.append("\u001c");
        data.append("1.39");
        data.append("\u001c");
        data.append(resultCode);
        data.append("\u001c");
        data.append(resultTxt);

        if (resultTxt.length() < 32) {
            for (int i = 0; i < (32 - resultTxt.length()); i++) {
                data.append(" ");
            }
        }

        if (cmdRequest.equals(Proxy.CMD_P01_RESPONSE_CONNECT) || cmdRequest.equals(Proxy.CMD_P03_RESPONSE_SEND) || cmdRequest.equals(CMD_P07_RESPONSE_DISCONECT)) {
            data.append("\u0003");
        } else if (cmdRequest.equals(Proxy.CMD_P05_RESPONSE_RECV)) {
            data.append("\u001c");
            data.append(message);
            data.append("\u0003");
        }
        data.append(POSLinkCommon.lrc(data.toString()));
        return new StringBuilder().append("\u0002").append(data.toString()).toString();
    }

    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
        public String url;
        public int urlPort;


        public RespondsMsg(String cmd, String hostMessage, int expectLen, int timeout, String url, int urlPort) {
            this.cmd = cmd;
            this.hostMessage = hostMessage;
            this.expectLen = expectLen;
            this.timeout = timeout;
            this.url = url;
            this.urlPort = urlPort;
        }

        @Override
        public String toString() {
            return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d",
                    cmd, hostMessage, expectLen, timeout, url, urlPort);
        }
    }


    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }
}
