package com.pax.poslink;

import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.LogStaticWrapper;


class HttpTransProcess extends ProcessBase {
    private IConnection connection;

    public HttpTransProcess(IConnection connection) {
        this.connection = connection;
    }

    protected HttpTransProcess() {
    }

    @Override
    public ProcessTransResult process() {
        int status = 0;
        //process Tran;
        initTran();
        for (int i = 0; i < requestsList.size(); i++) {
            //do transaction;
            reportedStatus = -1;
            response = "";
            setTimerTick(0);
            status = connection.connect();
            if (status < 0) {
                if (status == -1) {
                    transResult.Msg = "CONNECT ERROR";
                } else if (status == -3) {
                    transResult.Msg = "IP FORMAT ERROR";
                } else {
                    transResult.Msg = "CONNECT ERROR";
                }

                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);

                return transResult;

            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // send request;
            status = sendRequest(requestsList.get(i), timeOut);
            if (status < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + status);
                return transResult;
            }

            if (isTimeout()) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            // get response;
            status = receiveResponse(timeOut);
            if (status < 0) {
                if (status == -2) {
                    transResult.Msg = "SESSION END";
                } else if (status == -3) {
                    transResult.Msg = "RECV DATA ERROR";
                } else if (status == -4) {
                    transResult.Msg = "SOCKET RECV EOT ERROR";
                } else {
                    transResult.Msg = "RECV DATA ERROR";
                }
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + status);
                return transResult;
            }

            if (response.length() < 15) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return transResult;
            }

            cancelFlag = 0;
        }
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() {
        connection.close();
    }


    /**
     * send PosLink request.<br/>
     * "sendRequest" will be invoked from method "Process".
     *
     * @param request request is the PosLink request strings
     * @param timeOut not used
     * @return result code.0 means successfully, minus means failure.
     */
    private int sendRequest(String request, int timeOut) {
        int sts = 0;
        if (isTimeout()) {
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            sts = -1;
        } else {
            connection.send(request);
        }

        return sts;
    }


    /**
     * receive the HTTP response and take its body as the PosLink response.
     * A35 status reports are recorded and the next message is awaited.
     */
    private int receiveResponse(int timeOut) {
        int recvLen = 0;
        byte[] buffer = new byte[1024];
        int overTimeS = timeOut / 100;

        StringBuilder responeData = new StringBuilder();
        int i;
        for (i = 0; i < 6; i++) {
            int curTime = getTimerTick();
            while (getTimerTick() - curTime < overTimeS) {
                if (isTimeout()) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }
                if (1 == cancelFlag) {
                    StringBuffer sbuf = new StringBuffer();
                    packCancelCommand(sbuf);
                    connection.send(sbuf.toString());
                    cancelFlag = 2;
                }
                boolean readyMark = false;
                try {
                    readyMark = connection.ready();
                    if (!readyMark) {
                        Thread.sleep(200);
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    Log.exceptionLog(e);
                }

            }
            try {
                do {
                    if (isTimeout()) {
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    recvLen = connection.receive(buffer, 0, buffer.length);
                    if (recvLen > 0) {
                        responeData.append(new String(buffer, 0, recvLen, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                } while (!(!connection.ready() && isMessageComplete(responeData)));

            } catch (Exception e) {
                Log.exceptionLog(e);
            }

            LogStaticWrapper.getLog().v(Log.Convert2Hex(responeData.toString(), 1));
            if (responeData.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }
            int pos = responeData.indexOf(" ");
            if (pos <= 0) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            String statusCode = responeData.substring(pos + 1, pos + 4);
            if (!statusCode.equals("200")) {
                transResult.Msg = "BAD REQEUST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -3;
            }

            pos = responeData.lastIndexOf("\r\n\r\n");
            responeData = new StringBuilder(responeData.substring(pos + 2 + 2));
            String tmpStr = responeData.substring(3, responeData.length() - 2);
            String[] resultParms = tmpStr.split("\u001c");
            if ("A35".equals(resultParms[0])) {
                reportedStatusFlag = Integer.parseInt(resultParms[4]);
                reportedStatus = 1;
                response = "";
                responeData.setLength(0);
                continue;
            }
            response = tmpStr;
            break;
        }

        if (i == 6) {
            return -3;
        }
        return 0;
    }

    private static boolean isMessageComplete(StringBuilder data) {
        boolean complete = false;
        try {
            int pos = data.indexOf("\r\n\r\n");
            String body = data.substring(pos);
            String tempStr = body.substring(0, body.length() - 1);
            if (tempStr.contains("\u0002") && (tempStr.lastIndexOf("\u0003") == (tempStr.length() - 1))) {
                complete = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return complete;
    }
}
